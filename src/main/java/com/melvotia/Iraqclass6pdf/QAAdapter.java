/*
 * Shows a searchable list of question-and-answer items in a RecyclerView, with at most one native
 * ad placed at the top. allItems keeps the constructor's items, and filteredItems is the displayed
 * list, rebuilt by filter() with the ad first and then the matching items. insertTopNativeAd loads
 * an ad through AdsManager and runs filter again to show it. destroyTopNativeAd frees the ad and
 * marks the adapter so that an ad arriving later is destroyed right away. View type 0 is a
 * question item and type 1 is an ad, as reported by getType.
 */
package com.melvotia.Iraqclass6pdf;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.libraries.ads.mobile.sdk.nativead.MediaView;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView;

import java.util.ArrayList;
import java.util.List;

public class QAAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Holds only the question items passed to the constructor; the ad lives in topNativeAd.
     */
    private List<RecyclerViewItem> allItems;
    private List<RecyclerViewItem> filteredItems;
    /**
     * Stored lowercased. An empty value turns off highlighting in bindQAViewHolder.
     */
    private String currentQuery = "";
    private NativeAdItem topNativeAd = null;
    /**
     * Set once by destroyTopNativeAd and checked when an ad load completes.
     */
    private boolean destroyed = false;

    public QAAdapter(List<QAItem> qaList) {
        allItems = new ArrayList<>();
        for (QAItem qaItem : qaList) {
            allItems.add(qaItem);
        }
        // The ad does not appear until filter() runs.
        filteredItems = new ArrayList<>(allItems);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view types match RecyclerViewItem.getType, and any other value throws.
        switch (viewType) {
            case 0:
                View qaView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_qa, parent, false);
                return new QAViewHolder(qaView);
            case 1:
                View adView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.native_ad_layout, parent, false);
                return new NativeAdViewHolder(adView);
            default:
                throw new RuntimeException("Unknown view type: " + viewType);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        RecyclerViewItem item = filteredItems.get(position);
        switch (item.getType()) {
            case 0:
                bindQAViewHolder((QAViewHolder) holder, (QAItem) item, position);
                break;
            case 1:
                bindNativeAdViewHolder((NativeAdViewHolder) holder, (NativeAdItem) item);
                break;
        }
    }

    private void bindQAViewHolder(QAViewHolder holder, QAItem qaItem, int position) {
        // The explanation is shown without highlighting in both branches.
        if (currentQuery.isEmpty()) {
            holder.questionText.setText(qaItem.question);
            holder.answerText.setText(qaItem.answer);
            holder.explanationText.setText(qaItem.explanation);
        } else {
            SpannableString highlightedQuestion = highlightText(qaItem.question, currentQuery);
            SpannableString highlightedAnswer = highlightText(qaItem.answer, currentQuery);
            holder.questionText.setText(highlightedQuestion);
            holder.answerText.setText(highlightedAnswer);
            holder.explanationText.setText(qaItem.explanation);
        }
        // The expanded state lives on the item, so it survives view recycling and filtering.
        holder.explanationLayout.setVisibility(qaItem.isExpanded ? View.VISIBLE : View.GONE);
        holder.expandArrow.setRotation(qaItem.isExpanded ? 180 : 0);
        holder.expandHint.setVisibility(qaItem.isExpanded ? View.GONE : View.VISIBLE);
        // Flips the item's state and rebinds the row at the position captured when it was bound.
        holder.itemView.setOnClickListener(v -> {
            qaItem.isExpanded = !qaItem.isExpanded;
            notifyItemChanged(position);
        });
    }

    private void bindNativeAdViewHolder(NativeAdViewHolder holder, NativeAdItem adItem) {
        NativeAd nativeAd = adItem.getNativeAd();
        // The asset views are registered with the NativeAdView before registerNativeAd is called.
        holder.adView.setHeadlineView(holder.headlineView);
        holder.adView.setBodyView(holder.bodyView);
        holder.adView.setCallToActionView(holder.callToActionView);
        holder.adView.setIconView(holder.iconView);
        holder.adView.setStarRatingView(holder.starRatingView);
        holder.adView.setStoreView(holder.storeView);
        // Headline, body, call-to-action and icon are set only when present. Rating, store and
        // media switch their visibility instead.
        if (nativeAd.getHeadline() != null) {
            holder.headlineView.setText(nativeAd.getHeadline());
        }
        if (nativeAd.getBody() != null) {
            holder.bodyView.setText(nativeAd.getBody());
        }
        if (nativeAd.getCallToAction() != null) {
            holder.callToActionView.setText(nativeAd.getCallToAction());
        }
        if (nativeAd.getIcon() != null) {
            holder.iconView.setImageDrawable(nativeAd.getIcon().getDrawable());
        }
        if (nativeAd.getStarRating() != null) {
            holder.starRatingView.setRating(nativeAd.getStarRating().floatValue());
            holder.starRatingView.setVisibility(View.VISIBLE);
        } else {
            holder.starRatingView.setVisibility(View.GONE);
        }
        if (nativeAd.getStore() != null) {
            holder.storeView.setText(nativeAd.getStore());
            holder.storeView.setVisibility(View.VISIBLE);
        } else {
            holder.storeView.setVisibility(View.GONE);
        }
        if (nativeAd.getMediaContent() != null) {
            holder.mediaView.setVisibility(View.VISIBLE);
        } else {
            holder.mediaView.setVisibility(View.GONE);
        }
        holder.adView.registerNativeAd(nativeAd, holder.mediaView);
    }

    @Override
    public int getItemCount() {
        return filteredItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        return filteredItems.get(position).getType();
    }

    public void filter(String query) {
        // Lowercased for highlighting; the matching below lowercases query again.
        currentQuery = query.toLowerCase();
        filteredItems.clear();

        // The ad, when loaded, always stays at index 0 whatever the query.
        if (topNativeAd != null) {
            filteredItems.add(topNativeAd);
        }

        // Only an exactly empty query shows every item; a query of spaces is searched as text.
        if (query.isEmpty()) {
            for (RecyclerViewItem item : allItems) {
                if (item.getType() == 0) {
                    filteredItems.add(item);
                }
            }
        } else {
            for (RecyclerViewItem item : allItems) {
                if (item.getType() == 0) {
                    QAItem qaItem = (QAItem) item;
                    // Case-insensitive substring match on the question or the answer; explanations
                    // are not searched.
                    if (qaItem.question.toLowerCase().contains(query.toLowerCase()) ||
                        qaItem.answer.toLowerCase().contains(query.toLowerCase())) {
                        filteredItems.add(item);
                    }
                }
            }
        }

        notifyDataSetChanged();
    }

    public void insertTopNativeAd(AdsManager adsManager) {
        // Returns early if an ad is already shown.
        if (topNativeAd != null) return;

        adsManager.loadNativeAd(new AdsManager.NativeAdLoadCallback() {
            @Override
            public void onAdLoaded(NativeAd nativeAd) {
                // If the adapter was destroyed before the load finished, the new ad is freed
                // instead of shown.
                if (destroyed) {
                    nativeAd.destroy();
                    return;
                }
                topNativeAd = new NativeAdItem(nativeAd);
                // Rebuilding with the current query places the new ad at the top while keeping the
                // search.
                filter(currentQuery);
            }

            @Override
            public void onAdFailedToLoad(String error) {
            }
        });
    }

    /**
     * Does not refresh the list; from now on, ads that finish loading are destroyed on arrival.
     */
    public void destroyTopNativeAd() {
        destroyed = true;
        if (topNativeAd != null) {
            topNativeAd.getNativeAd().destroy();
            topNativeAd = null;
        }
    }

    /**
     * Marks every match with a yellow background, including overlapping ones, because the search
     * resumes one character after each match start. For example, "aa" in "aaa" marks 0 to 2 and 1
     * to 3.
     */
    private SpannableString highlightText(String text, String query) {
        SpannableString spannableString = new SpannableString(text);
        if (!query.isEmpty()) {
            String lowerText = text.toLowerCase();
            String lowerQuery = query.toLowerCase();
            int startIndex = 0;
            while (startIndex != -1) {
                startIndex = lowerText.indexOf(lowerQuery, startIndex);
                if (startIndex != -1) {
                    spannableString.setSpan(
                        new BackgroundColorSpan(0xFFFFFF00),
                        startIndex,
                        startIndex + query.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    );
                    startIndex += 1;
                }
            }
        }
        return spannableString;
    }

    /**
     * Caches the question row's views so binding avoids repeated findViewById calls.
     */
    static class QAViewHolder extends RecyclerView.ViewHolder {
        TextView questionText;
        TextView answerText;
        TextView explanationText;
        LinearLayout explanationLayout;
        TextView expandHint;
        ImageView expandArrow;

        QAViewHolder(@NonNull View itemView) {
            super(itemView);
            questionText = itemView.findViewById(R.id.questionText);
            answerText = itemView.findViewById(R.id.answerText);
            explanationText = itemView.findViewById(R.id.explanationText);
            explanationLayout = itemView.findViewById(R.id.explanationLayout);
            expandHint = itemView.findViewById(R.id.expandHint);
            expandArrow = itemView.findViewById(R.id.expandArrow);
        }
    }

    static class NativeAdViewHolder extends RecyclerView.ViewHolder {
        NativeAdView adView;
        TextView headlineView;
        TextView bodyView;
        Button callToActionView;
        ImageView iconView;
        RatingBar starRatingView;
        TextView storeView;
        MediaView mediaView;

        NativeAdViewHolder(@NonNull View itemView) {
            super(itemView);
            // The root of native_ad_layout must be a NativeAdView, or this cast throws.
            adView = (NativeAdView) itemView;
            headlineView = itemView.findViewById(R.id.ad_headline);
            bodyView = itemView.findViewById(R.id.ad_body);
            callToActionView = itemView.findViewById(R.id.ad_call_to_action);
            iconView = itemView.findViewById(R.id.ad_app_icon);
            starRatingView = itemView.findViewById(R.id.ad_stars);
            storeView = itemView.findViewById(R.id.ad_store);
            mediaView = itemView.findViewById(R.id.ad_media);
        }
    }
}
