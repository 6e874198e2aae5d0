/*
 * largeFileLifecycle starts a RepoTestBed serving a byte repository with auditing off and writes a
 * random file of just over 2 MiB. It moves that file through LargeFileDO: create, streamed upload,
 * size, streamed download, ranged read, in-place patch and delete. Around the delete it resolves
 * the DOID through AuditIrpClient, which must work before the delete and throw IrpClientException
 * after it. failedRegistrationAnswersInvalid calls ByteRepoHandler.handleCreate directly, with the
 * router URI on a port nobody listens on, and expects Invalid.
 */
package org.syrorio.doip.sbyterepo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.syrorio.doip.audit.EndpointConfig;
import org.syrorio.doip.audit.client.AuditDoipClient;
import org.syrorio.doip.audit.client.AuditIrpClient;
import org.syrorio.doip.audit.server.RepoTestBed;
import org.syrorio.doip.audit.writer.AuditType;
import org.syrorio.doip.audit.writer.NoneAuditConfig;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.codec.operations.BasicOperations;
import org.syrorio.doip.endpoint.client.ClientConfig;
import org.syrorio.irp.exception.IrpClientException;

/** The byte repository served by AuditedRepositoryMain, used through LargeFileDO. */
public class ByteRepoHandlerTest {
    static final String REPO = "bdtest/bytes";

    @Test
    public void largeFileLifecycle() throws Exception {
        try (RepoTestBed bed = new RepoTestBed(null, REPO)) {
            bed.start(REPO, "byte", AuditType.None, null, null);
            // 2 * 1024 * 1024 + 12345 = 2,109,497 bytes, so the data does not end on a MiB
            // boundary.
            byte[] data = new byte[2 * 1024 * 1024 + 12345];
            new Random(7).nextBytes(data);
            File file = new File(bed.dir, "large.bin");
            Files.write(file.toPath(), data);
            AuditDoipClient client = new AuditDoipClient(new NoneAuditConfig(null), null);
            client.connect(REPO, ClientConfig.fromUrl(bed.url(REPO)));

            LargeFileDO largeFile = new LargeFileDO(REPO + "/new");
            String doid = largeFile.create(client);
            try (InputStream in = new FileInputStream(file)) {
                largeFile.updateFromInputStreamSync(client, in);
            }
            assertEquals(data.length, largeFile.size(client));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            largeFile.retrieveToOutputStreamSync(client, out);
            assertArrayEquals(data, out.toByteArray());
            // Every write to this stream throws, so the streamed retrieve must surface that
            // IOException as an exception.
            assertStreamFails(largeFile, client, new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    throw new IOException("disk full");
                }
            });
            // offset is 1,048,476, so the 300 bytes read run to 1,048,775 and cross the 1 MiB mark
            // at 1,048,576.
            int offset = 1024 * 1024 - 100;
            assertArrayEquals(Arrays.copyOfRange(data, offset, offset + 300), largeFile.retrieve(client, offset, 300));

            byte[] patch = "patched".getBytes();
            // update must report 7, the length of patched, and a read of those 7 bytes at the same
            // offset must return them.
            assertEquals(patch.length, largeFile.update(client, patch, offset, patch.length));
            assertArrayEquals(patch, largeFile.retrieve(client, offset, patch.length));

            AuditIrpClient irp = new AuditIrpClient(bed.config(null, null, null, null));
            // Resolving before the delete must succeed, so the later resolve failure can only come
            // from the delete.
            irp.resolve(doid);
            assertEquals(DoipResponseCode.Success, client.deleteSync(doid).header.parameters.response);
            // A deleted object reports size -1, and streaming it fails even into a working stream.
            assertEquals(-1, largeFile.size(client));
            assertStreamFails(largeFile, client, new ByteArrayOutputStream());
            try {
                irp.resolve(doid);
                fail("the deleted DOID still resolves");
            } catch (IrpClientException expected) {
            }
        }
    }

    /**
     * fail throws AssertionError, which is an Error and not an Exception, so the catch below does
     * not swallow it; only an exception from the retrieve lets the check pass.
     */
    static void assertStreamFails(LargeFileDO largeFile, AuditDoipClient client, OutputStream out) {
        try {
            largeFile.retrieveToOutputStreamSync(client, out);
            fail("retrieving to the stream did not fail");
        } catch (Exception expected) {
        }
    }

    @Test
    public void failedRegistrationAnswersInvalid() throws Exception {
        try (RepoTestBed bed = new RepoTestBed(null)) {
            EndpointConfig config = bed.config(REPO, AuditType.None, null, null);
            // freePort gives a port with nothing listening, so registration through this router
            // cannot succeed.
            config.routerURI = "tcp://127.0.0.1:" + RepoTestBed.freePort();
            DoipMessage reply = new ByteRepoHandler(new AuditIrpClient(config), REPO).handleCreate(new DoipMessageFactory.DoipMessageBuilder()
                    .createRequest(REPO + "/new", BasicOperations.Create.getName()).setBody("data".getBytes()).create());
            assertEquals(DoipResponseCode.Invalid, reply.header.parameters.response);
        }
    }
}
