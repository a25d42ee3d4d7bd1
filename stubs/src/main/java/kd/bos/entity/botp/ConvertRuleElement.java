// Stand-in for the platform's kd.bos.entity.botp.ConvertRuleElement: a conversion rule read from a
// stored botp_crrule record.
package kd.bos.entity.botp;

import kd.bos.dataentity.entity.DynamicObject;

public class ConvertRuleElement {

    private final DynamicObject rule;

    public ConvertRuleElement(DynamicObject rule) {
        this.rule = rule;
    }

    public String getId() {
        return rule.getString("id");
    }

    public String getSourceEntityNumber() {
        return rule.getString("sourceentity");
    }

    public String getTargetEntityNumber() {
        return rule.getString("targetentity");
    }

    public boolean isEnabled() {
        return rule.getBoolean("enabled");
    }

    public boolean isDefRule() {
        return rule.getBoolean("isdefrule");
    }
}
