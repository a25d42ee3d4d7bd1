// Stand-in for the platform's kd.bos.servicehelper.UnitConvertHelper: converts by a stored
// bd_measureunitconv record (srcunit, desunit, optional material, numerator, denominator).
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class UnitConvertHelper {

    public static BigDecimal calculateNewQty(BigDecimal qty, Long toUnit, Long fromUnit, Long material, StringBuilder msg) {
        if (Objects.equals(toUnit, fromUnit)) {
            return qty;
        }
        QFilter filter = new QFilter("srcunit", "=", fromUnit).and("desunit", "=", toUnit);
        DynamicObject conversion = null;
        for (DynamicObject candidate : QueryEngine.bills("bd_measureunitconv", filter.toArray())) {
            long convMaterial = candidate.getLong("material");
            if (convMaterial == 0L && conversion == null || material != null && convMaterial == material) {
                conversion = candidate;
            }
        }
        if (conversion == null) {
            throw new KDBizException("no unit conversion from " + fromUnit + " to " + toUnit + " for material " + material + ".");
        }
        return qty.multiply(conversion.getBigDecimal("numerator"))
                .divide(conversion.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP).stripTrailingZeros();
    }
}
