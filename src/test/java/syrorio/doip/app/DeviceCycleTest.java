/*
 * Runs LHSMockMain in a child JVM, reads its output until it prints its listening address, and
 * points GlobalConfigurations.LHS_Address there. It then starts DeviceControllerStandIn and a
 * SimpleRepositoryHandler server on RocksDB in a temp directory. The repository's record and one
 * handle record per device DO are registered with that LHS, and the device DOs are stored straight
 * into storage. Weight and DeskLamp get a Transport that rewrites port 6161 to the controller's
 * port. The test checks that a weight reading reaches the repository and that a mode written there
 * reaches the controller; finally undoes all of this setup.
 */
package syrorio.doip.app;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;

import org.junit.Test;
import org.syrorio.doip.application.client.DOAClient;
import org.syrorio.doip.application.tools.lhsmock.LHSMockMain;
import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.codec.digitalObject.DoType;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.core.model.handleRecord.DoHandleRecord;
import org.syrorio.doip.core.model.handleRecord.DoipServiceHandleRecord;
import org.syrorio.doip.core.utils.GlobalConfigurations;
import org.syrorio.doip.endpoint.doipServer.DoipServer;
import org.syrorio.doip.endpoint.doipServer.DoipServerImpl;
import org.syrorio.doip.endpoint.irpClient.IrpClient;
import org.syrorio.doip.endpoint.server.DoipListenerConfig;
import org.syrorio.doip.endpoint.server.DoipServiceInfo;
import org.syrorio.doip.implementation.DoStorage;
import org.syrorio.doip.implementation.DoStorageRocksDBImpl;
import org.syrorio.doip.implementation.SimpleRepositoryHandler;
import org.syrorio.stubs.smarthome.DeviceControllerStandIn;

import syrorio.doip.app.devices.DeskLamp;
import syrorio.doip.app.devices.Weight;

/**
 * One collector cycle as Main runs it: the LHS mock names the repository of the device DOIDs, the
 * DOA client reaches it, and the devices talk to the controller stand-in (moved from port 6161 to a
 * free port by rewriting the URLs the device classes build).
 */
public class DeviceCycleTest {

    @Test
    public void readingLandsAndModeReachesDevice() throws Exception {
        File dir = Files.createTempDirectory("smarthome").toFile();
        // The child uses the same java binary and class path as the test, with port argument 0.
        Process lhs = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), LHSMockMain.class.getName(), "0")
                .directory(dir).redirectErrorStream(true).start();
        DeviceControllerStandIn controller = new DeviceControllerStandIn(0);
        controller.start();
        DoipServer server = null;
        // LHS_Address is a static shared setting, so its old value is kept here and put back in
        // finally.
        String lhsAddress = GlobalConfigurations.LHS_Address;
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(lhs.getInputStream()));
            String line;
            while (!(line = out.readLine()).startsWith("LHS mock listening on ")) ;
            // The remaining output is read and dropped on a daemon thread, so the child never
            // blocks on a full pipe and the thread does not keep the JVM alive.
            Thread drain = new Thread(() -> out.lines().forEach(l -> { }));
            drain.setDaemon(true);
            drain.start();
            GlobalConfigurations.LHS_Address = line.substring("LHS mock listening on ".length());
            IrpClient irp = new IrpClient(GlobalConfigurations.LHS_Address);

            int port;
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            DoipServiceInfo info = new DoipServiceInfo("86.5000.470/doip.testHomeRepo", "86.5000.470/dou.test", null,
                    Collections.singletonList(new DoipListenerConfig("tcp://127.0.0.1:" + port, "2.1")));
            DoStorage storage = new DoStorageRocksDBImpl(new File(dir, "rocksdb").getPath());
            server = DoipServerImpl.createDoipServer(info);
            server.setRepositoryHandler(new SimpleRepositoryHandler(info, storage));
            server.start();
            // The service's record is marked as a repository before it is registered with the LHS.
            DoipServiceHandleRecord repoHR = info.toServiceHandleRecord();
            repoHR.setRepository();
            irp.reRegister(repoHR);

            DOAClient doa = DOAClient.getDOAClientForTest();
            HttpHelper http = new HttpHelper(3000, 3000);
            Transport moved = new Transport() {
                public String doGet(String url) {
                    // Only the text :6161/ is rewritten, so a URL with another port, or with no
                    // slash after 6161, goes to http unchanged.
                    return http.doGet(url.replace(":6161/", ":" + controller.getPort() + "/"));
                }

                public String doPost(String url, String body) {
                    return http.doPost(url.replace(":6161/", ":" + controller.getPort() + "/"), body);
                }
            };
            Weight weight = new Weight("127.0.0.1", doa, moved);
            DeskLamp lamp = new DeskLamp("127.0.0.1", doa, moved, "lamp-1", "lamp-token");
            DigitalObject lampMode = new DigitalObject(lamp.switchId, DoType.DO);
            lampMode.addAttribute("current_mode", "off");
            // Each DO goes straight into storage, bypassing DOIP. It gets a handle record carrying
            // the server's owner and id, so a lookup of that DOID leads to this repository.
            for (DigitalObject d : new DigitalObject[]{new DigitalObject(weight.weightId, DoType.DO), lampMode}) {
                storage.storeDo(d);
                DoHandleRecord hr = new DoHandleRecord(info.owner, info.id);
                hr.handle = d.id;
                irp.reRegister(hr);
            }

            weight.Update();
            // The delta of 0 means the stored weight must equal 62.5 exactly.
            assertEquals(62.5, doa.retrieve(weight.weightId, null, true).body.getDataAsDigitalObject()
                    .attributes.get("weight").getAsDouble(), 0);

            // ON is written in upper case, yet the controller state must show on, so the case
            // changes somewhere between the repository and the controller.
            lampMode.addAttribute("current_mode", "ON");
            assertEquals(DoipResponseCode.Success, doa.update(lampMode).header.parameters.response);
            lamp.Update();
            assertEquals("on", controller.state().getAsJsonObject("lampPower").get("lamp-1").getAsString());
        } finally {
            GlobalConfigurations.LHS_Address = lhsAddress;
            if (server != null)
                server.stop();
            controller.stop();
            lhs.destroy();
            lhs.waitFor();
            // Reverse order visits children before their directories, so each directory is already
            // empty when it is deleted.
            Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }
}
