/*
 * Host action ["@led", file]: reads back the built-in LED customer display's serial line, which a
 * run points at a file (the setting posin.build.prop names a stand-in build.prop whose
 * ro.customerdisplay.port is that file). Shows the frames written since the last time, one a line,
 * other bytes than text as <hex>, and empties the file.
 */
package page;

import com.google.gson.JsonArray;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class Led {

    public static void run(Page page, JsonArray args) throws IOException {
        Path file = Paths.get(args.get(0).getAsString());
        byte[] bytes = Files.exists(file) ? Files.readAllBytes(file) : new byte[0];
        Files.write(file, new byte[0]);
        StringBuilder frame = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            frame.append(b >= 0x20 && b < 0x7f ? String.valueOf((char) b) : String.format("<%02X>", b));
            // A frame ends with clear (0C) or with ESC 's' n after the value.
            if (b == 0x0C || (i >= 2 && bytes[i - 2] == 0x1B && bytes[i - 1] == 's')) {
                page.print("led: " + frame);
                frame.setLength(0);
            }
        }
        if (frame.length() > 0) {
            page.print("led: " + frame);
        }
    }
}
