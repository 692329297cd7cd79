package com.landelix.demo.vs;

import com.galvedor.prop.PropException;
import com.galvedor.prop.ui.chart.ChartTheme;
import com.galvedor.prop.ui.chart.UIChart;
import com.galvedor.prop.ui.chart.series.Series;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSGroup;

public class PieChart {
    private static class Fields {
        private final VSField[] values = new VSField[4];

        private Fields(VSGroup sGroup, int fieldNum) {
            for (int i = 0; i < 4; ++i) {
                // With a start of 1 this requests pie1, pie2, pie3 and pie4.
                values[i] = sGroup.getProp("pie" + fieldNum++, VSField.class);
            }
        }
    }

    private final Fields[] fields = new Fields[4];

    public PieChart(VSGroup group) {
        int index = 1;
        for (int i = 0; i < 4; ++i) {
            fields[i] = new Fields(group, index);
        }
    }

    public void update(UIChart chart, ChartTheme theme) throws PropException {
        for (Series serie : chart.getSeries()) {
            chart.removeSeries(serie);
        }

        Series serie1 = new Series("1");
        Fields fields1 = this.fields[0];
        // Only fields[0] is read, so the series gets exactly four values in name order.
        for (VSField field : fields1.values) {
            serie1.addValue(field.get_Integer());
        }

        chart.addSeries(serie1);

        ChartTheme chartTheme = chart.getTheme();
        if (!theme.equals(chartTheme)) {
            chart.setTheme(theme);
        }
        chart.render();
    }


}
