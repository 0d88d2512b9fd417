package est.taxi.android.estflipper.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import est.taxi.android.AppStyleables;
import est.taxi.android.R;
import est.taxi.android.log.Logger;

/**
 * One digit drawn as top and bottom halves. The forward halves show the current digit. The back
 * halves sit beneath them and show the next digit while the top forward half folds away.
 */
public abstract class FlipView extends LinearLayout {
    protected int digit = 0;    // текущая цифра
    private boolean animating = false;  // флаг проигрывания анимации
    private int duration = 100; // время проигрывания одной части анимации
    // LinearLayout - содержит изображения для фона, разъёма и изображения расскладки текущей цифры.
    LinearLayout mainLayout;
    // Изображения разъёма.
    ImageView connectorLeft,connectorRight;
    // Изображение расскладки текущей цифры.
    ImageView topForward,bottomForward,topBack,bottomBack;

    // Анимация закрывания изображения лицевой стороны цифры.
    Animation showAnimation;
    // Анимация открывания текущей цифры.
    Animation hideAnimation;

    /**
     * Subclass overrides run here before subclass instance fields are set, so image arrays must be
     * static. applyBackground and applyConnectors may only use views already found at the point
     * they are called.
     */
    public FlipView(Context context, AttributeSet attrs) throws InflateException {
        super(context, attrs);
        // Проверим, что количество изображений для лицевой и обратной стороны равны.
        if (getTopImages().length != getBottomImages().length)
            throw new InflateException("Bottom images has other size.");

        // Инсталлируем содержимое контрола счётчика.
        LayoutInflater factory = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Must come before every findViewById. The layout from getLayoutId must contain every id
        // looked up below.
        factory.inflate(getLayoutId(),this,true);

        // Инициализация полей.
        mainLayout = (LinearLayout)findViewById(R.id.main_layout);
        connectorLeft = (ImageView)findViewById(R.id.connector_left);
        connectorRight = (ImageView)findViewById(R.id.connector_right);
        // Задания фона у дочерних классов.
        applyBackground();

        // Получим значение цифры, к которой будет привели счётчик, и продолжительность анимации.
        TypedArray a = context.obtainStyledAttributes(attrs, AppStyleables.FlipViewStyleables.FlipView);
        // Styleable index 1 is the digit and index 0 is the duration. When either is absent, the
        // defaults 0 and 100 ms remain.
        digit = a.getInt(1, digit);
        duration = a.getInteger(0,duration);
        a.recycle();

        // Инициализация полей.
        topForward = (ImageView)findViewById(R.id.top_forward);
        bottomForward = (ImageView)findViewById(R.id.bottom_forward);
        topBack = (ImageView)findViewById(R.id.top_back);
        bottomBack = (ImageView)findViewById(R.id.bottom_back);

        // Определение анимации расскладки и сложения цифры.
        showAnimation = AnimationUtils.loadAnimation(context, R.anim.show);
        // The duration covers one half of a step, so each step lasts twice this value.
        showAnimation.setDuration(duration);
        hideAnimation = AnimationUtils.loadAnimation(context,R.anim.hide);
        hideAnimation.setDuration(duration);
        // Установим требуемое значение цифры.
        setDigit(digit);
        // Called last because it needs connectorLeft and connectorRight.
        applyConnectors();
    }
    /** Устанавливает продолжительность анимации
     * @param duration Новое значение продолжительности анимации
     */
    public void setDuration(int duration)
    {
        this.duration = duration;
        showAnimation.setDuration(this.duration);
        hideAnimation.setDuration(this.duration);
    }

    /** Устанавливает значение цифры.
     * @param value Новое значение цифры
     */
    public void setDigit(int value)
    {
        // Wraps to the image count, e.g. 13 with ten images gives 3. The value must be
        // non-negative, since the remainder keeps the sign.
        int digit = value % getTopImages().length;
        // All four halves get the same digit, so no face from an earlier flip stays visible.
        bottomBack.setBackgroundResource(getBottomImages()[digit]);
        topBack.setBackgroundResource(getTopImages()[digit]);
        topForward.setBackgroundResource(getTopImages()[digit]);
        bottomForward.setBackgroundResource(getBottomImages()[digit]);
        this.digit = digit;
    }

    /** Возвращает индекс изображения следующее за индексом фронта изображения.
     * @param current Индекс фронта изображения
     */
    protected int getNextIndex(int current)
    {
        // Steps upward and wraps: with ten images, 9 is followed by 0.
        return current<getTopImages().length-1 ? current+1: 0;
    }

    /** Сбрасывает проигрывание анимации */
    public void reset()
    {
        topForward.clearAnimation();
        bottomForward.clearAnimation();
        hideAnimation.reset();
        showAnimation.reset();
    }

    /** Запускает расскалдку цифры до требуемого значения.
     *  e.g. Если был настроен counter level = 6 и требуемое значение
     *      было установлено в 2, что будет выведено 6-7-8-9-0-1-2.
     * @param needDigit    Требуемое значение цифры
     */
    public void flipTo(final int needDigit)
    {
        flipToDigit(needDigit, false);
    }
    public void flipToDigit(final int needDigit, final boolean logit)
    {
        // Reduced the same way as in setDigit. The 0 to 5 check below uses the raw needDigit.
        final int toDigit = needDigit % getTopImages().length;
        // If we have no action - exit.
        if (digit == toDigit) return;

        // Keeps the current bottom half visible behind bottomForward until the second half turns.
        bottomBack.setBackgroundResource(getBottomImages()[digit]);
        if (logit)  Logger.warn("test", "digit=" + toDigit + " needDigit=" + needDigit);
        // One step per call, and the end listener calls flipTo again. With upward stepping, 6 to 2
        // passes 7, 8, 9, 0, 1, 2. Later steps pass logit as false, so the single 0 to 5 jump can
        // only happen on the first step.
        final int targetIndex;
        // При logit переход с 0 на 5 выполняется одним шагом.
        targetIndex = (logit && (digit == 0) && (needDigit == 5))? 5 : getNextIndex(digit);

        // The next top half is placed behind topForward, so it appears as hideAnimation folds
        // topForward away.
        topBack.setBackgroundResource(getTopImages()[targetIndex]);

        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // The forward halves take the target digit before bottomForward runs
                // showAnimation, so the second half ends on the new digit.
                topForward.setBackgroundResource(getTopImages()[targetIndex]);
                bottomForward.setBackgroundResource(getBottomImages()[targetIndex]);

                showAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        animating = false;
                        // digit changes only after both halves finish. Until then, a new call
                        // starts from the old digit.
                        digit = targetIndex;
                        if (digit != toDigit)
                            flipTo(toDigit);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                bottomForward.startAnimation(showAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        animating = true;
        topForward.startAnimation(hideAnimation);
    }

    /** Возвращает список изображений-фронтов для цифр.
     *  @return Возвращает массив идентификаторов ресурсов для передних сторон изображений.
     */
    protected abstract int[] getTopImages();

    /** Возвращает список изображений-забоев для цифр.
     *  @return Возвращает массив идентификаторов ресурсов для обратных сторон изображений.
     */
    protected abstract int[] getBottomImages();

    /** Возвращает идентификатор ресурса для содержимого контрола.
     * @return Идентификатор макета
     */
    protected int getLayoutId()
    {
        return R.layout.ad_flip;
    }

    /** Применяет фон для счётчика.
     */
    protected abstract void applyBackground();
    /** Применяет изображения разъёмов.
     */
    protected abstract void applyConnectors();
}
