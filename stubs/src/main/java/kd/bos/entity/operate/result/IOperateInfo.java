// Stand-in for the platform's kd.bos.entity.operate.result.IOperateInfo: one bill's message in an
// operation's result.
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    Object getPkValue();

    String getMessage();
}
