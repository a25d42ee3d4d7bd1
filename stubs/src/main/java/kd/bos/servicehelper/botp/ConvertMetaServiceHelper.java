// Stand-in for the platform's kd.bos.servicehelper.botp.ConvertMetaServiceHelper: conversion rules are
// stored botp_crrule records.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ConvertMetaServiceHelper {

    static final String RULE = "botp_crrule";

    public static ConvertRuleElement loadRule(String ruleId) {
        DynamicObject rule = DataStore.load(RULE, ruleId);
        return rule == null ? null : new ConvertRuleElement(rule);
    }

    public static List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
        List<ConvertRuleElement> rules = new ArrayList<>();
        QFilter filter = new QFilter("sourceentity", "=", sourceEntityNumber).and("targetentity", "=", targetEntityNumber);
        for (DynamicObject rule : BusinessDataServiceHelper.load(RULE, "id", filter.toArray())) {
            rules.add(new ConvertRuleElement(rule));
        }
        return rules;
    }
}
