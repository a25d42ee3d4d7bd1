/*
 * Carries the result of CreateStockPlanUtils.getStockPlans to its caller. It holds new plans to
 * save, existing plans to update (also indexed by id in stockMap), apply-row ids whose plans are
 * to be deleted, error text per bill, and the time and user fixed when it was built. The
 * collections start empty and the getters hand out the live ones for filling.
 */
package kd.mmc.om.common.stock.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 由委外申请单生成的用料计划数据
 */
public class OutPurApplyData {

	/** 新增的用料计划 */
	private final List<DynamicObject> saveStocks = new ArrayList<>();
	/** 修改的用料计划 */
	private final List<DynamicObject> updateStocks = new ArrayList<>();
	/** 需删除用料计划的申请单分录id */
	private final Set<Long> deleteOrderEntryIds = new HashSet<>();
	/** 申请单id - 错误信息 */
	private final Map<Long, String> orderErrInfoMap = new HashMap<>();
	/** 用料计划id - 用料计划 */
	private final Map<Long, DynamicObject> stockMap = new HashMap<>();
	/**
	 * Fixed at construction, so every plan handled from one result shares the same time and user.
	 */
	private final Date nowDate;
	private final Long user;

	public OutPurApplyData(Date nowDate, Long user) {
		this.nowDate = nowDate;
		this.user = user;
	}

	public List<DynamicObject> getSaveStocks() {
		return saveStocks;
	}

	public List<DynamicObject> getUpdateStocks() {
		return updateStocks;
	}

	public Set<Long> getDeleteOrderEntryIds() {
		return deleteOrderEntryIds;
	}

	public Map<Long, String> getOrderErrInfoMap() {
		return orderErrInfoMap;
	}

	public Map<Long, DynamicObject> getStockMap() {
		return stockMap;
	}

	public Date getNowDate() {
		return nowDate;
	}

	public Long getUser() {
		return user;
	}
}
