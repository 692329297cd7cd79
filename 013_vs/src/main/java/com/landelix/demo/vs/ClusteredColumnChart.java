package com.landelix.demo.vs;

import com.galvedor.prop.PropException;
import com.galvedor.prop.ui.chart.ChartTheme;
import com.galvedor.prop.ui.chart.UIChart;
import com.galvedor.prop.ui.chart.series.Series;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSGroup;

public class ClusteredColumnChart {
    private static class Fields {
        private final VSField[] values = new VSField[4];

        private Fields(VSGroup sGroup, int fieldNum) {
            for (int i = 0; i < 4; ++i) {
                // Names are col plus a running number, so a start of 1 requests col1 to col4.
                values[i] = sGroup.getProp("col" + fieldNum++, VSField.class);
            }
        }
    }

    private final Fields[] fields = new Fields[4];

    public ClusteredColumnChart(VSGroup group) {
        int index = 1;
        for (int i = 0; i < 3; ++i) {
            VSGroup serieGroup = group.getProp("serie" + (i + 1), VSGroup.class);

            fields[i] = new Fields(serieGroup, index);
        }
    }

    public void update(UIChart chart, ChartTheme theme) throws PropException {
        for (Series serie : chart.getSeries()) {
            // Removing every existing series first means each update starts from an empty chart.
            chart.removeSeries(serie);
        }

        Series serie1 = new Series("1");
        Series serie2 = new Series("2");
        Series serie3 = new Series("3");

        int index = 1;
        for (int i = 0; i < 3; ++i) {
            Fields fields = this.fields[i];

            for (VSField field : fields.values) {
                // index runs from 1 to 12 over three subgroups of four fields, so the ranges 1-4,
                // 5-8 and 9-12 send subgroups 1, 2 and 3 to series 1, 2 and 3.
                if (index <= 4 && index >= 1) {
                    serie1.addValue(field.get_Integer());
                }
                if (index <= 8 && index > 4) {
                    serie2.addValue(field.get_Integer());
                }
                if (index <= 12 && index > 8) {
                    serie3.addValue(field.get_Integer());
                }
                ++index;
            }
        }

        chart.addSeries(serie1);
        chart.addSeries(serie2);
        chart.addSeries(serie3);

        ChartTheme chartTheme = chart.getTheme();
        if (!theme.equals(chartTheme)) {
            chart.setTheme(theme);
        }
        chart.render();
    }
}
