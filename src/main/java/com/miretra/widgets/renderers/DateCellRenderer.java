package com.miretra.widgets.renderers;

import java.text.DateFormat;

public class DateCellRenderer extends ValueCellRenderer {

    protected final DateFormat format;

    /**
     *  Constructs a new DateCellRenderer using the supplied <code>DateFormat</code> to
     *  create a text representation of the specified Date. If the format is null, or
     *  does throw an exception, the original value of the date is used.
     *
     *@param  df  the format used to create the text
     */
    public DateCellRenderer(DateFormat df) {
        this.format = df;
    }


    /**
     * Non-null values are shown formatted. Null, a null format, or any value the format throws on
     * falls back to the raw value.
     */
    public void setValue(Object value) {
        if (value != null) {
            try {
                super.setValue(format.format(value));
                return;
            } catch (Exception ex) {
            }
        }
        super.setValue(value);
    }
}
