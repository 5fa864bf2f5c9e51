package com.quarotor.branded;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;

import com.quarotor.branded.model.Podcast;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The system's part in the tests: a fresh store, media to play, and the service commands that the
 * app starts run as Android runs them, one instance a service.
 */
final class AppHarness {

    final BrandedApplication app = BrandedApplication.getContext();
    /**
     * These are keyed by class name. Each controller is created at its service's first command and
     * reused after that.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    AppHarness() {
        // The store is shared by the whole process, so each test begins by emptying it.
        Realm.getDefaultInstance().executeTransaction(Realm::deleteAll);
    }

    /**
     * Silent mu-law WAV audio: the player reads its length, and with no decoder for it here its
     * position moves with the test's clock only.
     */
    static byte[] wav(int seconds) {
        int rate = 8000;
        // There is one byte per sample at 8000 a second, so 60 seconds gives 480000 data bytes
        // after the 44-byte header.
        int length = rate * seconds;
        ByteBuffer wav = ByteBuffer.allocate(44 + length).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size leaves out the first 8 bytes: the other 36 header bytes plus the data.
        wav.put("RIFF".getBytes()).putInt(36 + length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 7).putShort((short) 1).putInt(rate).putInt(rate)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(length);
        return wav.array();
    }

    /** Stores a podcast whose URL is a WAV file of the given length. */
    Podcast storePodcast(String podcastId, String title, int seconds) throws IOException {
        File file = File.createTempFile("podcast", ".wav");
        file.deleteOnExit();
        Files.write(file.toPath(), wav(seconds));
        Podcast podcast = new Podcast(podcastId, Uri.fromFile(file).toString(), title, "The Show", null, new Date(1699963200000L));
        Realm.getDefaultInstance().executeTransaction(realm -> realm.copyToRealm(podcast));
        return podcast;
    }

    /** Serves WAV audio on 127.0.0.1 at this port (0: any free one), noting each path asked for. */
    static HttpServer serveStream(int port, List<String> requested) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        byte[] body = wav(60);
        server.createContext("/", exchange -> {
            requested.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Runs each service command that the app started since the last call: "Service ACTION" each. */
    @SuppressWarnings("unchecked")
    List<String> runStartedServices() throws ClassNotFoundException {
        List<String> started = new ArrayList<>();
        Intent intent;
        // This drains every started intent, including those that the commands run here start,
        // until none is left.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            started.add(name.substring(name.lastIndexOf('.') + 1) + " "
                    + intent.getAction().replace("com.quarotor.mix96buffalo.", ""));
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create());
            }
            // startId counts the commands run in this call, from 1.
            services.get(name).withIntent(intent).startCommand(0, started.size());
            // Work that a command posts runs before the next command.
            ShadowLooper.idleMainLooper();
        }
        return started;
    }

    /** Waits until the player has read the media's length, without letting the test's clock run. */
    void awaitDuration() throws InterruptedException {
        // It gives up after about 5 seconds, 500 tries of 10 ms, with the length still unread.
        for (int i = 0; i < 500 && app.getmPlayer().getDuration() <= 0; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    Service service(Class<? extends Service> serviceClass) {
        // This works only for a service that runStartedServices has already started. Otherwise the
        // lookup gives null and get fails.
        return services.get(serviceClass.getName()).get();
    }
}
