/*
 * Shows a score, expected from 0 to 100, as digit images followed by a scorefenview image and a
 * marker whose margin depends on the score and a given width, then reveals them one at a time.
 * showScore fills scoreLayout and starts the first animation; animationListener chains the rest,
 * each animation's end starting the next child's, with the marker last. clearScore empties the row
 * before showScore is called again.
 */
package com.telvenor.ic.base.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telvenor.ic.base.R;

public class ScoreView extends FrameLayout {
    LinearLayout scoreLayout;
    ImageView pointView;
    Resources resources;
    LayoutInflater inflater;
    String packageName;
    /**
     * animIndex is the scoreLayout child being revealed; animCount is the number of children
     * before the marker.
     */
    int animIndex = 0;
    int animCount = 0;
    Context context;

    View currentView = null;

    public ScoreView(Context context) {
        this(context, null);


    }

    public ScoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.scoreview, this);
        this.context = context;
        resources = this.context.getResources();
        packageName = this.context.getPackageName();
        inflater = LayoutInflater.from(this.context);
        scoreLayout = (LinearLayout) findViewById(R.id.layout_score);
    }

    public final void clearScore() {
        scoreLayout.removeAllViews();
        // When the frame holds more than one child, its last child is removed as well.
        if (getChildCount() > 1) {
            removeViewAt(getChildCount() - 1);
        }
    }

    //设置得分 图片
    public final void showScore(int score, int width) {
        // Resets the reveal sequence so each call starts from the first digit.
        animIndex = 0;
        currentView = null;
        LinearLayout.LayoutParams params;
        int labelWidth;
        int left;

        if (score == 100) {
            ImageView scoreLevelView100 = (ImageView) inflater.inflate(R.layout.scorenumberview, scoreLayout, false);
            scoreLevelView100.setBackgroundResource(R.drawable.text_number_big_1);
            scoreLayout.addView(scoreLevelView100);


            scoreLevelView100 = (ImageView) inflater.inflate(R.layout.scorenumberview, scoreLayout, false);
            scoreLevelView100.setBackgroundResource(R.drawable.text_number_big_0);
            scoreLayout.addView(scoreLevelView100);

            scoreLevelView100 = (ImageView) inflater.inflate(R.layout.scorenumberview, scoreLayout, false);
            scoreLevelView100.setBackgroundResource(R.drawable.text_number_big_0);
            scoreLayout.addView(scoreLevelView100);
            // Three digits plus the scorefenview give four children before the marker.
            animCount = 4;
            // one digit view's width times the number of digits
            labelWidth = scoreLevelView100.getLayoutParams().width * 3;
        } else {
            // Example: 85 splits into 8 and 5, loaded as text_number_big_8 and text_number_big_5;
            // a score under 10 such as 7 shows 0 then 7.
            int scoreLevel1 = score / 10;
            int scoreLevel2 = score % 10;

            ImageView scoreLevelView1 = (ImageView) inflater.inflate(R.layout.scorenumberview, scoreLayout, false);
            int resId1 = resources.getIdentifier(String.format("drawable/text_number_big_%d", scoreLevel1), null, packageName);
            scoreLevelView1.setBackgroundResource(resId1);
            scoreLayout.addView(scoreLevelView1);

            ImageView scoreLevelView2 = (ImageView) inflater.inflate(R.layout.scorenumberview, scoreLayout, false);
            int resId2 = resources.getIdentifier(String.format("drawable/text_number_big_%d", scoreLevel2), null, packageName);
            scoreLevelView2.setBackgroundResource(resId2);
            scoreLayout.addView(scoreLevelView2);
            // Two digits plus the scorefenview give three children before the marker.
            animCount = 3;
            labelWidth = scoreLevelView2.getLayoutParams().width * 2;
        }

        View scoreFenView = inflater.inflate(R.layout.scorefenview, scoreLayout, false);
        scoreLayout.addView(scoreFenView);

        // Inflated to read the scorefenview width, which is added to labelWidth.
        ImageView fenSizeView = (ImageView) inflater.inflate(R.layout.scorefenview, scoreLayout, false);
        labelWidth += fenSizeView.getLayoutParams().width;
        int resId = 0;
        // Marker image by band: below 60 uses 1, 60 to 69 uses 2, 70 to 79 uses 3, 80 to 94 uses
        // 4, 95 and above uses 5.
        if (score < 60) {
            resId = resources.getIdentifier("drawable/score_you_are_here_1", null, packageName);
        }
        if (score >= 60 && score < 70) {
            resId = resources.getIdentifier("drawable/score_you_are_here_2", null, packageName);
        }
        if (score >= 70 && score < 80) {
            resId = resources.getIdentifier("drawable/score_you_are_here_3", null, packageName);
        }
        if (score >= 80 && score < 95) {
            resId = resources.getIdentifier("drawable/score_you_are_here_4", null, packageName);
        }
        if (score >= 95) {
            resId = resources.getIdentifier("drawable/score_you_are_here_5", null, packageName);
        }

        pointView = (ImageView) inflater.inflate(R.layout.scorepointview, scoreLayout, false);
        pointView.setBackgroundResource(resId);

        ViewGroup.LayoutParams tmpParams = pointView.getLayoutParams();
        // Only width and height are carried over into LinearLayout params so margins can be set.
        params = new LinearLayout.LayoutParams(tmpParams.width, tmpParams.height);

        // 按分数占总宽度的比例放置指示图标
        left = (int) (score / 100f * width) - params.width + 15 - labelWidth - 7;
        // Example: width 600, score 85, marker width 40 and labelWidth 80 give 510 - 40 + 15 - 80
        // - 7 = 398 px of left margin, with 25 px on top.
        params.setMargins(left, 25, 0, 0);
        pointView.setLayoutParams(params);
        scoreLayout.addView(pointView);

        // animIndex is 0 here, so the first digit's animation starts the chain.
        currentView = scoreLayout.getChildAt(animIndex);

        //animation
        Animation mAnimation = AnimationUtils.loadAnimation(context, R.anim.push_top_in);
        mAnimation.setAnimationListener(animationListener);
        currentView.startAnimation(mAnimation);
    }

    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
            // Each view becomes visible only as its own animation begins.
            currentView.setVisibility(View.VISIBLE);

        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // A fresh animation is loaded for every step with this same listener, so each end
            // starts the next step.
            Animation mAnimation = AnimationUtils.loadAnimation(context, R.anim.push_top_in);
            mAnimation.setAnimationListener(animationListener);

            animIndex++;
            if (animIndex < animCount) {
                currentView = scoreLayout.getChildAt(animIndex);
                if (currentView != null) {
                    currentView.startAnimation(mAnimation);
                }
            } else if (animIndex == animCount) {
                currentView = pointView;
                currentView.startAnimation(mAnimation);
            }
        }
    };
}
