// Stand-in for the Umeng share SDK's com.umeng.socialize.view.gradient.LineSegment (missing from the
// recovered sources; its siblings CircleMath and LoadingRingView are in src/main/java): one spoke of the
// loading ring, from (startX, startY) to (endX, endY).
package com.umeng.socialize.view.gradient;

public final class LineSegment {

    private final int startX;
    private final int startY;
    private final int endX;
    private final int endY;

    public LineSegment(int startX, int startY, int endX, int endY) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
    }

    public int startX() {
        return startX;
    }

    public int startY() {
        return startY;
    }

    public int endX() {
        return endX;
    }

    public int endY() {
        return endY;
    }
}
