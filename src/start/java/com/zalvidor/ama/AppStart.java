package com.zalvidor.ama;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.UpdateServer;

/**
 * Starts the app in its Android host, as the launcher does, and prints each screen that comes up
 * and the texts it shows. -Dama.model, -Dama.serial and -Dama.version pair a stand-in accessory as
 * a connected headset (no model: no accessory); -Dama.serve names a folder for the update server
 * stand-in to serve; -Dama.seconds how long to watch (default 20).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        String model = System.getProperty("ama.model", "");
        if (!model.isEmpty()) {
            host.pairConnectedHeadset(System.getProperty("ama.address", "00:11:22:33:44:55"), model,
                    System.getProperty("ama.serial", "SN0001"), System.getProperty("ama.version", "1.0.0"));
        }
        String serve = System.getProperty("ama.serve", "");
        UpdateServer server = serve.isEmpty() ? null : UpdateServer.start(new java.io.File(serve));
        try {
            host.launch();
            long end = System.currentTimeMillis() + 1000L * Long.getLong("ama.seconds", 20);
            int screens = 0;
            String shown = "";
            while (System.currentTimeMillis() < end) {
                host.advance(100);
                for (; screens < host.screens().size(); screens++) {
                    System.out.println("== screen: " + host.screens().get(screens));
                }
                Activity top = host.top();
                String texts = top == null ? "" : host.texts();
                if (!texts.equals(shown)) {
                    System.out.print(texts);
                    System.out.println("--");
                    shown = texts;
                }
                Thread.sleep(50);
            }
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }
}
