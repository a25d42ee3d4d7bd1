/*
 * Reports the new business flow as switched on: getOMNewFlowValue ignores its argument and returns
 * true on every call.
 */
package kd.mmc.om.mservice;

import kd.bos.exception.KDBizException;
import kd.mmc.om.mservice.api.IOMNewFlowService;

/**
 * 新业务流程开关，固定返回开启
 */
public class OMNewFlowServiceImpl implements IOMNewFlowService {


    @Override
    public boolean getOMNewFlowValue(Object obj) throws KDBizException {
        return true;
    }

}
