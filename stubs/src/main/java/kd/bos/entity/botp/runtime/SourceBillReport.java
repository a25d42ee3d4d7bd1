// Stand-in for the platform's kd.bos.entity.botp.runtime.SourceBillReport: why a source bill was not
// converted.
package kd.bos.entity.botp.runtime;

public class SourceBillReport {

    private final String failMessage;

    public SourceBillReport(String failMessage) {
        this.failMessage = failMessage;
    }

    public String getFailMessage() {
        return failMessage;
    }
}
