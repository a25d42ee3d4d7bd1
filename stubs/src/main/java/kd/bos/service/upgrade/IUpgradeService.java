// Stand-in for the platform's kd.bos.service.upgrade.IUpgradeService: a step the host calls when a
// database is upgraded.
package kd.bos.service.upgrade;

public interface IUpgradeService {

    UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
