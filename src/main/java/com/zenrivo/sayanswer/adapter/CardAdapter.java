/*
 * Shows the quizzes held by the shared QuizHelper as cards in a RecyclerView, one card per list
 * entry. The format strings are read once from resources in the constructor and filled per card in
 * bind. Each ViewHolder creates its three click listeners once, and they read the holder's quiz
 * field at click time, so they always act on the quiz last bound to that card. The subscribe
 * control and the open-app action are reset on every bind, because holders are recycled between
 * positions.
 */
package com.zenrivo.sayanswer.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrivo.sayanswer.R;
import com.zenrivo.sayanswer.data.Quiz;
import com.zenrivo.sayanswer.helper.QuizHelper;
import com.zenrivo.sayanswer.util.CommonUtil;

public class CardAdapter extends RecyclerView.Adapter<CardAdapter.ViewHolder> {

    private LayoutInflater inflater;
    private String inviteCodeFormat;
    private String startPlayFormat;
    private String bonusFormat;

    private QuizHelper quizHelper;

    public CardAdapter(Activity activity) {
        inflater = LayoutInflater.from(activity);
        inviteCodeFormat = activity.getString(R.string.invite_code);
        startPlayFormat = activity.getString(R.string.start_play);
        bonusFormat = activity.getString(R.string.bonus);
        quizHelper = QuizHelper.getInstance();
    }

    @Override
    public CardAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.layout_card_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        // Reads the live list size, so the count follows whatever QuizHelper has loaded so far.
        return quizHelper.getCount();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * The quiz last bound to this holder; the click listeners read it when clicked, not when
         * created.
         */
        Quiz quiz;
        TextView tvTitle, tvDesc, tvSubscribe, tvInviteCode, tvCopy, tvAction;

        ViewHolder(View itemView) {
            super(itemView);
            tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
            tvDesc = (TextView) itemView.findViewById(R.id.tv_desc);
            tvSubscribe = (TextView) itemView.findViewById(R.id.tv_subscribe);
            tvInviteCode = (TextView) itemView.findViewById(R.id.tv_code);
            tvCopy = (TextView) itemView.findViewById(R.id.tv_copy);
            tvAction = (TextView) itemView.findViewById(R.id.tv_action);
            // Instance field initializers run after super() and before the rest of the constructor
            // body, so copyListener and actionListener are already assigned here even though they
            // are declared further down.
            tvCopy.setOnClickListener(copyListener);
            tvAction.setOnClickListener(actionListener);
        }

        void bind(int position) {
            // getItem returns null for a position at or beyond the list size, so the position must
            // come from the current item count.
            quiz = quizHelper.getItem(position);

            tvTitle.setText(quiz.getTitle());
            // Each format string gets one argument, and the two results are joined with " | ". For
            // a start time of "20:00" and a bonus of "100", startPlayFormat is filled with "20:00"
            // and bonusFormat with "100".
            String desc = String.format(startPlayFormat, quiz.getStartTime()) + " | " + String.format(bonusFormat, quiz.getBonus());
            tvDesc.setText(desc);
            tvInviteCode.setText(String.format(inviteCodeFormat, quiz.getInviteCode()));
            // A recycled holder may still show another quiz's state, so both branches set the
            // selection, the text and the listener.
            if (quiz.isSubscribe()) {
                tvSubscribe.setSelected(true);
                tvSubscribe.setText(R.string.subscribed);
                // A subscribed card gets no listener, so tapping it again does nothing.
                tvSubscribe.setOnClickListener(null);
            } else {
                tvSubscribe.setSelected(false);
                tvSubscribe.setText(R.string.subscribe);
                tvSubscribe.setOnClickListener(subscribeListener);
            }

            // Visibility is set in both branches for the same recycling reason; the button is
            // shown only when the quiz's package is installed on the device.
            if (CommonUtil.isInstalled(quiz.getPackageName())) {
                tvAction.setVisibility(View.VISIBLE);
                tvAction.setText(R.string.open_app);
            } else {
                tvAction.setVisibility(View.GONE);
            }
        }

        View.OnClickListener subscribeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the subscribed branch of bind without waiting for a rebind, once
                // subscribe has succeeded.
                if (quizHelper.subscribe(v.getContext(), quiz)) {
                    tvSubscribe.setSelected(true);
                    tvSubscribe.setText(R.string.subscribed);
                    tvSubscribe.setOnClickListener(null);
                }
            }
        };

        View.OnClickListener copyListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the bare invite code, not the formatted text shown in tvInviteCode.
                CommonUtil.clipboard(quiz.getInviteCode());
                CommonUtil.toast(R.string.copy_complete);
            }
        };

        View.OnClickListener actionListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the install again at click time, since the app may have been removed
                // after the card was bound.
                if (CommonUtil.isInstalled(quiz.getPackageName())) {
                    CommonUtil.startActivityForPackage(v.getContext(), quiz.getPackageName());
                }
            }
        };
    }

}
