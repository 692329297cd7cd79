/*
 * Parses unit formulas and evaluates them against a fixed scale provider. The provider is built as
 * a dynamic proxy whose handler maps method names to numbers.
 */
package com.galvedor.prop.gunit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.galvedor.prop.gunit.internal.Parser;
import com.galvedor.prop.gunit.internal.UnitType;

import java.lang.reflect.Proxy;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FormulaTest {

    /** A parent of 200 x 100, a 16 px em, every other measure 0. */
    private static final IScaleProvider SCALES = (IScaleProvider) Proxy.newProxyInstance(FormulaTest.class.getClassLoader(),
            new Class<?>[] { IScaleProvider.class }, (proxy, method, args) -> Map.of("getParentWidth", 200d, "getParentHeight", 100d,
                    "getFontEM", 16d).getOrDefault(method.getName(), 0d));

    @Test
    void formulaEvaluatesPerAxisAndBadInputIsRefused() throws Exception {
        Formula formula = new Parser("max(10px, 50%) + 2em - (3px * 2)").parse();
        // On the x axis, 50% of the width 200 is 100, which beats 10px in max. 2em is 32, so the
        // result is 100 + 32 - 6 = 126.
        assertEquals(100 + 32 - 6, formula.evaluate(SCALES, UnitType.AXIS_X), 1e-9);
        // On the y axis, 50% is taken of the height 100: 50 + 32 - 6 = 76.
        assertEquals(50 + 32 - 6, formula.evaluate(SCALES, UnitType.AXIS_Y), 1e-9);
        // Dividing by zero evaluates to 0 rather than throwing or giving infinity.
        assertEquals(0, new Parser("10px / (2px - 2px)").parse().evaluate(SCALES, UnitType.AXIS_X), 1e-9);

        // An unknown unit, an unclosed call, and clamp with two arguments all fail while parsing,
        // before any evaluation.
        assertThrows(FormulaException.class, () -> new Parser("10 furlongs").parse());
        assertThrows(FormulaException.class, () -> new Parser("min(10px").parse());
        assertThrows(FormulaException.class, () -> new Parser("clamp(1px, 2px)").parse());
    }
}
