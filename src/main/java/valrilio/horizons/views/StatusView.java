/*
 * Draws a translucent grey hexagon around a settable center, where each vertex's distance from the
 * center grows with one of six static Member values. The setters only store numbers, and onDraw
 * reads them and the Member fields again each time the view is drawn.
 */
package valrilio.horizons.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import valrilio.horizons.objects.Member;

@SuppressLint("DrawAllocation") public class StatusView extends View {//사용자 상태 바 뷰

    /**
     * Base radius in pixels: each vertex lies innerLength*(1+value) away, so 40 with a value of
     * 0.5 gives 60.
     */
    int innerLength = 40;
    int centerX = 400;
    int centerY = 400;

    public StatusView(Context context) {
        super(context);
    }

    public void setInnerLength(int length){//외부에서 inner변수를 받아오는 함수
        innerLength = length;
    }
    public void setCenterX(int x){//외부에서 중점의 x좌표를 받아오는 함수
        centerX = x;
    }
    public void setCenterY(int y){//외부에서 중점의 y좌표를 받아오는 함수
        centerY = y;
    }

    @Override
    @SuppressLint("DrawAllocation") //캔버스 그리는 부분
    protected void onDraw(Canvas canvas){

        super.onDraw(canvas);
        Paint paint = new Paint(); //set painter
        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor("#888888"));
        // Called after parseColor, so alpha 70 of 255 replaces the color's opaque alpha.
        paint.setAlpha(70);
        paint.setStyle(Paint.Style.FILL);

        Path pen = new Path();

        // 각 꼭짓점은 60도(라디안) 간격으로 배치
        pen.moveTo((float) (centerX+innerLength+(innerLength * Member.dachiever)), centerY);
        // Vertices step 60 degrees counterclockwise on screen, as y is subtracted because canvas y
        // grows downward; with innerLength 40 and value 0 this point is (420, about 365.36). The
        // double becomes a float through its decimal text.
        pen.lineTo(centerX+Float.valueOf(String.valueOf((innerLength + (innerLength* Member.dperfectionist)) * Math.cos(Math.PI / 3))),
                centerY-Float.valueOf(String.valueOf((innerLength + (innerLength * Member.dperfectionist))* Math.sin(Math.PI / 3))));
        pen.lineTo(centerX+Float.valueOf(String.valueOf((innerLength + (innerLength * Member.dhelper))* Math.cos(2 * Math.PI / 3))),
                centerY-Float.valueOf(String.valueOf((innerLength +(innerLength* Member.dhelper))* Math.sin(2 * Math.PI / 3))));
        // The vertex at angle pi lies left of center at centerX-r, since sin(pi) is nearly zero.
        pen.lineTo(centerX+Float.valueOf(String.valueOf((innerLength + (innerLength * Member.dconsistency))* Math.cos(Math.PI))),
                centerY-Float.valueOf(String.valueOf((innerLength + (innerLength * Member.dconsistency))* Math.sin(Math.PI))));
        pen.lineTo(centerX+Float.valueOf(String.valueOf((innerLength + (innerLength * Member.defficient))* Math.cos(4 * Math.PI / 3))),
                centerY-Float.valueOf(String.valueOf((innerLength + (innerLength * Member.defficient))* Math.sin(4 * Math.PI / 3))));
        pen.lineTo(centerX+Float.valueOf(String.valueOf((innerLength + (innerLength * Member.dexplorer))* Math.cos(5 * Math.PI / 3))),
                centerY-Float.valueOf(String.valueOf((innerLength + (innerLength * Member.dexplorer))* Math.sin(5 * Math.PI / 3))));
        // Joins the last vertex back to the first, at angle 0.
        pen.close();

        canvas.drawPath(pen, paint);//그려줌
    }
}
