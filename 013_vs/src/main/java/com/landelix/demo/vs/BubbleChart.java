package com.landelix.demo.vs;

import com.galvedor.prop.PropException;
import com.galvedor.prop.ui.chart.ChartTheme;
import com.galvedor.prop.ui.chart.UIChart;
import com.galvedor.prop.ui.chart.series.Bubble;
import com.galvedor.prop.ui.chart.series.Series;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSGroup;

public class BubbleChart {
    private static class Fields {
        private final VSField x;
        private final VSField y;
        private final VSField size;


        private Fields(VSGroup sGroup) {
            x = sGroup.getProp("x", VSField.class);
            y = sGroup.getProp("y", VSField.class);
            size = sGroup.getProp("size", VSField.class);
        }
    }

    private final Fields[] fields = new Fields[4];

    public BubbleChart(VSGroup group) {
        for (int i = 0; i < 4; ++i) {
            VSGroup serieGroup = group.getProp("bubble" + (i + 1), VSGroup.class);

            fields[i] = new Fields(serieGroup);
        }
    }

    public void update(UIChart chart, ChartTheme theme) throws PropException {
        for (Series serie : chart.getSeries()) {
            chart.removeSeries(serie);
        }

        Series serie1 = new Series("1");
        for (int i = 0; i < 4; ++i) {
            Fields fields = this.fields[i];

            // Bubbles are added in subgroup order, so bubble1 becomes the first point of the
            // series.
            serie1.addValue(new Bubble(fields.x.get_Double(), fields.y.get_Double(), fields.size.get_Double()));
        }

        chart.addSeries(serie1);

        ChartTheme chartTheme = chart.getTheme();
        if (!theme.equals(chartTheme)) {
            chart.setTheme(theme);
        }
        chart.render();
    }
}
