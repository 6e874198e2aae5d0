/*
 * Base for AliTestClient07's test cases: it holds the run flag that senders poll and endTestCase
 * clears, and it names the result file as config.resultFile under the working directory.
 */
package org.syrorio.dogp.client;

public abstract class CommonTestCase implements AliTestClient07.DoipMessageTestCase {
    private final AliTestClient07.BatchStartConfig config;

    public CommonTestCase(AliTestClient07.BatchStartConfig config) {
        this.config = config;
    }

    boolean needContinue = true;

    @Override
    public String getResultFile() {
        return "./" + config.resultFile;
    }

    @Override
    public boolean needContinue() {
        return needContinue;
    }

    @Override
    public void endTestCase() {
        needContinue = false;
    }
}
