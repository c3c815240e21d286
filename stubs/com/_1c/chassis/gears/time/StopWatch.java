// Stand-in for the outside chassis framework's stop watch (can't be had here): measures elapsed time.
package com._1c.chassis.gears.time;
public final class StopWatch {}
