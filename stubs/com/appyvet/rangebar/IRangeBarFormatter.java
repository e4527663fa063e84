// Part of the stubs/ replacement for the RangeBar widget, which no registry here serves.
package com.appyvet.rangebar;

public interface IRangeBarFormatter {

    String format(String value);
}
