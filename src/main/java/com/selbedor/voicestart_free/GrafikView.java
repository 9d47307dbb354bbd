/*
 * Draws a filled base circle at (x0, y0) plus fading rings sized by the sound levels passed to
 * obnovit. startAnim grows the base circle over a second and starts a thread that posts a redraw
 * every 10 ms while isRun holds. Each ring added by obnovit runs its own animator that expands and
 * fades it. onDraw composites the base bitmap and the ring bitmap and drops finished rings.
 * stopAnim records isStop; once no rings remain, onDraw calls it again, which stops the redraw
 * thread and shrinks the base circle to its resting size.
 */
package com.selbedor.voicestart_free;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class GrafikView extends View {

    private static final String TAG = "myLogs";
    private Paint paintScreen;
    private Paint paintPolosa;
    /**
     * Its alpha is reset for each ring in onDraw.
     */
    Paint paintCircle;

    /**
     * bitmap keeps the base circle between frames, while bitmapAcust is cleared and redrawn with
     * the rings on every frame.
     */
    private Bitmap bitmap; // для рисования на экране
    private Canvas bitmapCanvas; // для рисования в bitmap
    private Bitmap bitmapAcust; // для рисования на экране
    private Canvas bitmapCanvasAcust; // для рисования в bitmap
    Context context;

    public GrafikView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        paintScreen = new Paint(); // используется для вывода bitmap на экран
        paintPolosa = new Paint(); // для рисования основного круга
        paintPolosa.setAntiAlias(true);
        paintPolosa.setColor(0xff64c1ff);
        paintPolosa.setStyle(Paint.Style.FILL);
        paintPolosa.setStrokeCap(Paint.Cap.ROUND);

        paintCircle = new Paint(); // для рисования кругов звука
        paintCircle.setAntiAlias(true);
        paintCircle.setColor(0xff0064b7);

        // Created on the UI thread, so invalidate requests sent from the redraw thread run there.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // перерисовываем по секундомеру
                    case STATUS_SEC:
                        invalidate();
                        break;
                }
            }
        };

    }


    //Отрисовка круга
    boolean isRunCirkle = false;
    /**
     * volatile because the redraw thread reads it while the UI thread changes it.
     */
    volatile boolean isRun = false;
    /**
     * Set by stopAnim while rings are still animating; onDraw calls stopAnim again once the list
     * is empty.
     */
    boolean isStop = false;
    Long corrTime;
    /**
     * Zero only before the first obnovit call; after that it holds the absolute level of the most
     * recent ring.
     */
    float lastExtr;
    ArrayList<Circle> naborCircle = new ArrayList<>();
    final int STATUS_SEC = 0;
    Handler handler;
    onCreatViewListener creatViewListener;

    public interface onCreatViewListener {
        void onCreateView();
    }

    public void setOnCreatViewListener(onCreatViewListener listener){
        creatViewListener = listener;
    }

    /**
     * Example: a width of 300 gives radiusRazn2 270, so level 10 targets radiusKon = 270 / 30 × 10
     * = 90. The animation lasts 10 × 50 = 500 ms, and the same 0 to 50 value drives both the
     * radius and the fade.
     */
    public class Circle{
        int radius = 0;
        int radiusKon = 0;
        int transp = 0;
        boolean uslRem = false;

        public Circle(float level){

            radiusKon =(int)(radiusRazn2/30f*level);
            final ValueAnimator animator = ValueAnimator.ofInt(0, 50);
            animator.setDuration((int)(level*50));
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    transp = (int) animation.getAnimatedValue();
                    // The animator's last update delivers its end value of 50, so each ring
                    // reaches this branch and is marked for removal in onDraw.
                    if (transp < 50 ) {
                        radius = (int)(radiusKon / 50f * transp);
                    }
                    else{
                        uslRem = true;
                        animator.cancel();
                    }
                }
            });
            animator.start();

        }
    }

    /**
     * Levels of 10 or more are capped at 10, and an exact 0 becomes 1; a negative level keeps its
     * magnitude, so −15 becomes 15. A new ring is added when the level differs from the last one
     * by more than 30% of it, or when over 150 ms have passed. Example: with last 5, a level of 6
     * (difference 1, under 1.5) waits for the time limit, while 7 (difference 2) adds a ring.
     */
    public void obnovit(float rmsdB){

        if(rmsdB>=10)rmsdB=10;
        else if(rmsdB==0)rmsdB=1;
        int razmArr = naborCircle.size();
        // Marks rings as active, so stopAnim defers until onDraw sees the list empty.
        if(razmArr == 0)isRunCirkle = true;
        if(lastExtr==0){
            lastExtr = Math.abs(rmsdB);
            naborCircle.add(new Circle(lastExtr));
            corrTime = System.currentTimeMillis();
        }else{
        float raznica = Math.abs(Math.abs(rmsdB)-lastExtr);
        if((raznica>lastExtr*0.3) | (int) (System.currentTimeMillis() - corrTime) > 150){
                lastExtr = Math.abs(rmsdB);
                naborCircle.add(new Circle(lastExtr));
                corrTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Uses bitmap and bitmapCanvas, which onDraw creates on the first draw, so it must run after
     * that draw; onCreatViewListener fires at that point.
     */
    public void startAnim(){
        //Создаем создаем и включаем анимацию
        final ValueAnimator animator = ValueAnimator.ofInt(0, 100);
        animator.setDuration(1000);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int number = (int) animation.getAnimatedValue();
                if (number < 100 ) {
                    bitmap.eraseColor(0);
                    // Example: a width of 400 gives radiusNul 50 and radiusRazn 350. At number 50,
                    // razn is 175 and the circle radius is 225.
                    int razn =(int)(radiusRazn / 100f * number);
                    bitmapCanvas.drawCircle(x0,y0,radiusNul+razn,paintPolosa);
                    invalidate();
                }
                else {
                    // At the end, the whole bitmap is filled with the circle colour.
                    bitmap.eraseColor(0xff64c1ff);
                    animator.cancel();
                    invalidate();
                }
            }
        });
        animator.start();

        // Set before the thread starts, so its loop condition already holds on entry.
        isRun = true;
        //Запускаем секундомер
        secundomer();
    }

    public void stopAnim(){
        isStop = true;
        // If rings are still animating, only isStop is kept here and the shrink waits for onDraw.
        if(!isRunCirkle){ // Если все круги отработали
            isRun = false; // Выставляем флаг чтоб остановить секундомер
            isStop = false;
            //Дополнительная анимация сжатия круга
            final ValueAnimator animator1 = ValueAnimator.ofInt(100, 0);
            animator1.setDuration(1000);
            animator1.setInterpolator(new DecelerateInterpolator());
            animator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int number = (int) animation.getAnimatedValue();
                    if (number > 0) {
                        bitmap.eraseColor(0);
                        int razn = (int)(radiusRazn / 100f * number);
                        bitmapCanvas.drawCircle(x0,y0,radiusNul+razn,paintPolosa);
                        invalidate();
                    }
                    else {
                        bitmap.eraseColor(0);
                        // Redraws the resting circle once the shrink reaches zero.
                        createPole();
                        animator1.cancel();
                        invalidate();
                    }
                }
            });

            animator1.start();
        }
    }
    /**
     * radiusNul is the resting base radius (width / 8) and radiusNul2 is the ring start radius
     * (width / 10). The two Razn values are the growth spans up to the full width.
     */
    int radiusNul;
    int radiusNul2;
    int radiusRazn;
    int radiusRazn2;
    float x0;
    float y0;
    float x;
    float y;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Takes the spec sizes as given, whatever the measure mode.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width, height);
        x = width;
        y = height;
        radiusNul=(int)x/8;
        radiusNul2=(int)x/10;
        radiusRazn=(int)x-radiusNul;
        radiusRazn2=(int)x-radiusNul2;

        float den=getResources().getDisplayMetrics().density;
        float denDop=den;
        if(denDop<2)denDop=2;
        y0 = y/2;
        // Example: density 1.5 raises denDop to 2, giving x0 = 70.5 + 56 = 126.5. Density 3 gives
        // 141 + 84 = 225.
        x0 = den*47+denDop*28;
    }

    public void setDiam(int radiusFab){
        // Replaces the density-based term with the given radius. A later measure pass resets x0 to
        // the density-based value.
        x0 = getResources().getDisplayMetrics().density*47+radiusFab;
        invalidate();
    }

    public void createPole(){

        // Needs bitmap to exist, which onDraw ensures before calling this.
        bitmap.eraseColor(0);
        bitmapCanvas.drawCircle(x0,y0,radiusNul,paintPolosa);
    }

    /**
     * Makes creatViewListener fire only on the first draw.
     */
    boolean ferst = true;
    // создает Bitmap и соответствующий ему Canvas
    @Override
    protected void onDraw(Canvas canvas) { // вызывается при перерисовке GrafikView
        // если Bitmap еще не был создан
        if (bitmap == null) {
            // Both bitmaps are created only once, at the size measured before the first draw.
            bitmap = Bitmap.createBitmap((int) x, (int) y, Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(bitmap); // связать bitmap с bitmapCanvas
            createPole();
        }
        if (bitmapAcust == null) {
            bitmapAcust = Bitmap.createBitmap((int) x, (int) y, Bitmap.Config.ARGB_8888);
            bitmapCanvasAcust = new Canvas(bitmapAcust); // связать bitmap с bitmapCanvas
            bitmapAcust.eraseColor(0);
        }

        canvas.drawBitmap(bitmap, 0, 0, paintScreen); // вывод bitmap на экран
        if(naborCircle.size()>0)
        {
            // The rings are redrawn from scratch on each frame.
            bitmapAcust.eraseColor(0);

            for (int i = 0; i <naborCircle.size() ; i++) {

                Circle tekCircle = naborCircle.get(i);
                if(!tekCircle.uslRem){
                    int transp = 255;
                    if(tekCircle.transp>0){
                        // Example: transp 25 gives alpha 255 × (1 − 0.5) = 127.
                        transp =(int)(255*(1-tekCircle.transp/50f));
                    }
                    paintCircle.setAlpha(transp);
                    bitmapCanvasAcust.drawCircle(x0,y0,radiusNul2+tekCircle.radius,paintCircle);
                }
                else{
                    // Decrementing i keeps the loop from skipping the element that shifts into
                    // this index.
                    naborCircle.remove(i);
                    i--;
                }
            }
            canvas.drawBitmap(bitmapAcust, 0, 0, paintScreen); // вывод bitmap на экран
        }


        //Если все рисование завершено осуществляем переход
        if(naborCircle.size()==0&isStop){
            // Clearing the flag lets the stopAnim call below run the shrink instead of waiting
            // again.
            isRunCirkle = false;
            if(isStop)stopAnim();
        }
        //Помечен флаг первой отрисовки и экран имеет назначеную функцию
        if(ferst&(creatViewListener!=null)){
            // Cleared before the callback, so the callback can trigger redraws without firing
            // again.
            ferst = false;
            creatViewListener.onCreateView();
        }
    }

    /**
     * Each call starts its own thread. The thread re-checks isRun after each 10 ms sleep, so no
     * redraw is posted after stopAnim clears it.
     */
    public void secundomer(){
        // Поток секундомера
        Thread timerSec = new Thread(new Runnable() {

            public void run() {
                while (isRun) {
                    // пауза
                    try {
                        TimeUnit.MILLISECONDS.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (!isRun)
                        break;

                    handler.sendEmptyMessage(STATUS_SEC);
                }

            }


        });
        timerSec.start();
    }


}
