/*
 * Shows a tappable list of either baud rates or serial port paths, depending on MainActivity.isbr.
 * It writes the chosen string back into a static field of MainActivity and then closes. The caller
 * must set isbr before starting this activity, because both the list source and the field written
 * depend on it.
 */
package cn.welronex.ComSerial;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.welronex.ComSerial.adapter.MyAdapter;

public class DialoActivity extends Activity {
    LinearLayout linearLayout;
    ListView listView;
    MyAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);

        // Tapping the outer layout closes the screen without changing any selection.
        linearLayout = findViewById(R.id.ll_dialog);
        linearLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //动态加载
        if (MainActivity.isbr) {
            adapter = new MyAdapter(this, MainActivity.btl);
        } else {
            adapter = new MyAdapter(this, MainActivity.entryValues);
        }
        listView = findViewById(R.id.lv_dia);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // isbr is read again here rather than remembered, so the field written matches the
                // list shown only if isbr is unchanged meanwhile. The cast assumes the adapter
                // yields String items.
                if (MainActivity.isbr) {
                    MainActivity.d_btl = (String) adapter.getItem(position);
                }else {
                    MainActivity.d_sp = (String) adapter.getItem(position);
                }
                finish();
            }
        });
    }

}
