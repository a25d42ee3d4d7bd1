// Stand-in for the platform's kd.bos.service.upgrade.UpgradeResult: an upgrade step's outcome, a
// success until set otherwise.
package kd.bos.service.upgrade;

public class UpgradeResult {

    // filled on a pool thread by the steps that run asynchronously
    private volatile boolean success = true;
    private volatile String log;
    private volatile String errorInfo;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }
}
