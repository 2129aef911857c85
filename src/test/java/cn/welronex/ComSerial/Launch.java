/*
 * Starts MainActivity under Robolectric through create, start and resume. It then walks the
 * window's view tree depth first and prints each TextView as its resource entry name, a colon, and
 * its text. Buttons and edit texts are TextViews, so they print too. Other leaf views are skipped.
 */
package cn.welronex.ComSerial;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric, the host here, creates, starts and resumes MainActivity as Android does,
 * and the texts that the main screen shows are printed. Run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        print(Robolectric.setupActivity(MainActivity.class).getWindow().getDecorView());
    }

    private static void print(View view) {
        // This is checked before ViewGroup because a TextView is never a group, so the order loses
        // nothing.
        if (view instanceof TextView) {
            // getResourceEntryName would throw for NO_ID, so a view without an id prints an empty
            // name before the colon.
            String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
            System.out.println(name + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
