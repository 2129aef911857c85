/*
 * Stand-in for the serial port library's finder: lists the device files of the kernel's serial
 * tty drivers, as /proc/tty/drivers names them (e.g. /dev/ttyS0).
 */
package android_serialport_api;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SerialPortFinder {

    public String[] getAllDevicesPath() {
        List<String> paths = new ArrayList<String>();
        File[] devices = new File("/dev").listFiles();
        try {
            for (String line : Files.readAllLines(Paths.get("/proc/tty/drivers"))) {
                String[] fields = line.trim().split(" +");
                if (fields.length > 4 && fields[fields.length - 1].equals("serial")) {
                    for (File device : devices == null ? new File[0] : devices) {
                        if (device.getAbsolutePath().startsWith(fields[1])) {
                            paths.add(device.getAbsolutePath());
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        String[] result = paths.toArray(new String[0]);
        // The sort is the stub's own step: the library's finder returns the paths driver by
        // driver, in listing order, unsorted.
        Arrays.sort(result);
        return result;
    }
}
