/*
 * Starts a DOIP server whose only listener is UDP in packet message format, served by
 * StreamRepositoryHandler. It then creates a DO holding one 20,000-byte element read from a
 * temporary .mp3 file and retrieves that element by its id. The test passes only if both replies
 * are Success and the retrieved bytes equal the written ones. Client, server and file are released
 * in finally, even when an assertion fails.
 */
package org.syrorio.doip.implementation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.codec.digitalObject.DoType;
import org.syrorio.doip.codec.digitalObject.Element;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.endpoint.client.DoipClient;
import org.syrorio.doip.endpoint.client.DoipClientImpl;
import org.syrorio.doip.endpoint.doipServer.DoipServer;
import org.syrorio.doip.endpoint.doipServer.DoipServerImpl;
import org.syrorio.doip.endpoint.server.DoipListenerConfig;
import org.syrorio.doip.endpoint.server.DoipServiceInfo;

/** As Mp3Repository serves it: a small binary file stored as an element over the udp packet listener comes back the same. */
public class StreamRepositoryHandlerTest {

    @Test
    public void binaryElementRoundTrip() throws Exception {
        int port;
        // A DatagramSocket on port 0 picks a free UDP port, which is released before the server
        // binds it.
        try (DatagramSocket s = new DatagramSocket(0)) {
            port = s.getLocalPort();
        }
        DoipListenerConfig listener = new DoipListenerConfig("udp://127.0.0.1:" + port, "2.1");
        // The format is set on the listener config before the server is built from it.
        listener.messageFormat = "packet";
        DoipServiceInfo info = new DoipServiceInfo("86.5000.470/doip.testStreamRepo", "86.5000.470/dou.test", null,
                Collections.singletonList(listener));
        DoipServer server = DoipServerImpl.createDoipServer(info);
        server.setRepositoryHandler(new StreamRepositoryHandler(info));
        server.start();
        File file = File.createTempFile("stream", ".mp3");
        DoipClient client = new DoipClientImpl();
        try {
            byte[] bytes = new byte[20000];
            // Seed 7 makes the random content the same on every run.
            new Random(7).nextBytes(bytes);
            Files.write(file.toPath(), bytes);
            client.connect(listener.url);

            // The nanoTime suffix gives each run its own DOID.
            DigitalObject song = new DigitalObject("86.5000.470/do.testSong" + System.nanoTime(), DoType.DO);
            Element mp3 = new Element("song.mp3", "audio/mpeg");
            mp3.setData(Files.readAllBytes(file.toPath()));
            song.addElements(mp3);
            CompletableFuture<DoipMessage> created = new CompletableFuture<>();
            client.create(info.id, song, created::complete);
            assertEquals(DoipResponseCode.Success, created.get(5, TimeUnit.SECONDS).header.parameters.response);

            CompletableFuture<DoipMessage> element = new CompletableFuture<>();
            // The second argument names the element, so the reply body must carry exactly that
            // element's bytes, which getEncodedData returns for the comparison.
            client.retrieve(song.id, "song.mp3", false, element::complete);
            DoipMessage reply = element.get(5, TimeUnit.SECONDS);
            assertEquals(DoipResponseCode.Success, reply.header.parameters.response);
            assertArrayEquals(bytes, reply.body.getEncodedData());
        } finally {
            client.close();
            server.stop();
            file.delete();
        }
    }
}
