/*
 * Binds ad rows from a cursor to list item views and lays each one out in one of two styles chosen
 * by the ad's view type. bindView obtains the Ad, either reusing the one tagged on a recycled view
 * or reading it from the cursor row, and hands it to setView. setView reads the ad's images once
 * per ad id from the images content URI, caches them in adImageMap, and then builds either a
 * titled card or a table of image tiles. The titled card has an image pager whose selected page
 * drives two WebViews (description and footer), and the description WebView sizes itself through a
 * JavaScript callback. A Handler-driven timer, started and stopped by the owner, repeatedly sends
 * a "next_ad_page" intent to CardService_.
 */
package com.dalmevik.pasnl.db;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dalmevik.pasnl.Config;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.api.Ad;
import com.dalmevik.pasnl.api.AdImage;
import com.dalmevik.pasnl.services.CardService_;
import com.dalmevik.pasnl.ui.DynamicHeightImageView;
import com.dalmevik.pasnl.ui.LoopingCirclePageIndicator;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import nl.qbusict.cupboard.CupboardFactory;

import okhttp3.OkHttpClient;

/**
 * CursorAdapter for ad rows; all Picasso loads go through one process-wide instance, and timer
 * state lives in handler and timerRunning.
 */
public class AdCursorAdapter extends CursorAdapter {
    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    /**
     * Maps ad id to its AdImage array in image_index order. It is filled on the first bind of each
     * ad and never cleared here, so image rows changed after that bind are not re-read while this
     * adapter lives.
     */
    private final SparseArray adImageMap= new SparseArray();
    /**
     * Process-wide loader built lazily by sharedPicasso(Context) and shared by every adapter
     * instance.
     */
    private static Picasso sharedPicasso;
    private final Picasso picasso;
    /**
     * When true, bindView reuses the Ad already tagged on a recycled view if it is the ad of the
     * cursor row.
     */
    private boolean useCaching;
    /**
     * Created in the constructor, so it posts Update to the constructing thread's Looper.
     */
    private Handler handler;
    /**
     * Keeps startTimer from scheduling a second chain of Update posts, and lets Update know
     * whether to reschedule itself.
     */
    private Boolean timerRunning=false;

    public AdCursorAdapter(Context context, boolean allowCaching) {
        // Starts with no cursor and no flags; rows appear only after a cursor is supplied through
        // the usual CursorAdapter cursor-swapping calls.
        super(context, null, 0);
        useCaching=allowCaching;
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        picasso = sharedPicasso(context);
        // Handler() binds to the calling thread's Looper, so the adapter must be built on a thread
        // that has one, such as the UI thread.
        handler = new Handler();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Ad ad=null;

        // With caching on, a recycled view keeps the Ad it was last bound to when that is the ad of
        // the cursor's row.
        if (useCaching && view.getTag() != null
                && ((Ad) view.getTag()).getId() == cursor.getInt(cursor.getColumnIndexOrThrow("id"))) {
            ad=(Ad)view.getTag();
        } else {
            // Cupboard maps the row at the cursor's current position into a new Ad.
            ad = CupboardFactory.cupboard().withCursor(cursor).get(Ad.class);
        }
        AdCursorAdapter.this.setView(view, ad);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        // Inflated without attaching to the parent; CursorAdapter then calls bindView on the
        // returned view.
        return mLayoutInflater.inflate(R.layout.list_item_ad, parent, false);

    }

    /**
     * Fills one row for the given ad, undoing whatever a previous bind left on a recycled view
     * only for the views each layout style touches.
     */
    private void setView(View view, Ad ad) {
        // This tag is what bindView compares against on the next recycle of this view.
        view.setTag(ad);
        AdImage[] adImages;
        if (adImageMap.get(ad.getId(),null) == null) {
            List<AdImage> adImagesList = new ArrayList<AdImage>();

            // Ordering by image_index ascending makes pager page n and tile n follow that column.
            Iterable<AdImage> adImagesIterator = CupboardFactory.cupboard().withContext(mContext).query(Config.ADIMAGES_URI, AdImage.class).withSelection("adId=?", ""+ad.getId()).orderBy("image_index ASC").list();
            for (AdImage adImage : adImagesIterator) {
                adImagesList.add(adImage);
            }
            adImages = new AdImage[adImagesList.size()];
            adImagesList.toArray(adImages);
            adImageMap.put(ad.getId(),adImages);
        } else
        {
            adImages= (AdImage[])adImageMap.get(ad.getId());
        }

        FrameLayout frameCardView = (FrameLayout) view.findViewById(R.id.card_view) ;

        CardView cv = (CardView) (view.findViewById(R.id.cvAd));


        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) cv.getLayoutParams();
        RelativeLayout llMain=(RelativeLayout) view.findViewById(R.id.llMain);
        TableLayout tlTiles=(TableLayout) view.findViewById(R.id.tblTiles);


        RelativeLayout llTitleBar1=(RelativeLayout) view.findViewById(R.id.titlebar1);
        RelativeLayout llTitleBar2=(RelativeLayout) view.findViewById(R.id.titlebar2);
        RelativeLayout llTitleBar3=(RelativeLayout) view.findViewById(R.id.titlebar3);

        RelativeLayout llTitleBar4=(RelativeLayout) view.findViewById(R.id.titlebar4);
        RelativeLayout llTitleBar5=(RelativeLayout) view.findViewById(R.id.titlebar5);


        // View type 0 builds the titled card and pager; type 1 builds the tile table; any other
        // value changes only the tag and the final focus and click flags, leaving the rest as the
        // last bind set it.
        if (ad.getAdViewType()==0)
        {
            int pixelsTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, mContext.getResources().getDisplayMetrics());
            int pixelsBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, mContext.getResources().getDisplayMetrics());
            int pixelsLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, mContext.getResources().getDisplayMetrics());
            int pixelsRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, mContext.getResources().getDisplayMetrics());

            frameCardView.setPadding(pixelsTop,pixelsBottom,pixelsLeft,pixelsRight);

            // The card's layout params object is changed in place rather than replaced.
            pixelsTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, mContext.getResources().getDisplayMetrics());

            params.topMargin=pixelsTop;


            llMain.setVisibility(RelativeLayout.VISIBLE);
            tlTiles.setVisibility(TableLayout.GONE);

            TextView tvTitle1 = (TextView) view.findViewById(R.id.tv_title);
            TextView tvTitle2 = (TextView) view.findViewById(R.id.tv_title2);
            TextView tvTitle3 = (TextView) view.findViewById(R.id.tv_title3);
            TextView tvTitle4 = (TextView) view.findViewById(R.id.tv_title5);


            // All four title bars get the same title because which bar shows is decided below.
            tvTitle1.setText(ad.getTitle());
            tvTitle2.setText(ad.getTitle());
            tvTitle3.setText(ad.getTitle());
            tvTitle4.setText(ad.getTitle());
            ImageView iv_logo1 = (ImageView) view.findViewById(R.id.iv_logo);
            ImageView iv_logo2 = (ImageView) view.findViewById(R.id.iv_logo2);
            ImageView iv_logo3 = (ImageView) view.findViewById(R.id.iv_logo3);
            ImageView iv_logo4 = (ImageView) view.findViewById(R.id.iv_logo4);
            String logoUri = ad.getLogo();
            // A null or empty logo clears all four images with resource 0, so a recycled row does
            // not keep the previous ad's logo.
            if (logoUri != null && !logoUri.equals("")) {
                picasso.load(ad.getLogo()).into(iv_logo1);
                picasso.load(ad.getLogo()).into(iv_logo2);
                picasso.load(ad.getLogo()).into(iv_logo3);
                picasso.load(ad.getLogo()).into(iv_logo4);
            } else {
                iv_logo1.setImageResource(0);
                iv_logo2.setImageResource(0);
                iv_logo3.setImageResource(0);
                iv_logo4.setImageResource(0);
            }


            // Bar choice: logo position 1 shows titlebar2; 0 shows titlebar3 when block position
            // is 0 or titlebar1 when it is 1; 2 shows titlebar4; 3 shows none and drops the top
            // margin to 0. titlebar5 is hidden in every case, and any other combination leaves the
            // bars as the previous bind set them.
            if (ad.getTitleLogoPosition() == 1) {

                llTitleBar1.setVisibility(RelativeLayout.GONE);
                llTitleBar3.setVisibility(RelativeLayout.GONE);
                llTitleBar2.setVisibility(RelativeLayout.VISIBLE);

                llTitleBar4.setVisibility(RelativeLayout.GONE);
                llTitleBar5.setVisibility(RelativeLayout.GONE);

            } else if (ad.getTitleLogoPosition()==0) {

                if (ad.getTitleBlockPosition() == 0) {
                    llTitleBar1.setVisibility(RelativeLayout.GONE);
                    llTitleBar3.setVisibility(RelativeLayout.VISIBLE);
                    llTitleBar2.setVisibility(RelativeLayout.GONE);

                    llTitleBar4.setVisibility(RelativeLayout.GONE);
                    llTitleBar5.setVisibility(RelativeLayout.GONE);

                } else if (ad.getTitleBlockPosition() == 1) {
                    llTitleBar2.setVisibility(RelativeLayout.GONE);
                    llTitleBar3.setVisibility(RelativeLayout.GONE);
                    llTitleBar1.setVisibility(RelativeLayout.VISIBLE);

                    llTitleBar4.setVisibility(RelativeLayout.GONE);
                    llTitleBar5.setVisibility(RelativeLayout.GONE);

                }
            } else if (ad.getTitleLogoPosition()==2) {
                    llTitleBar2.setVisibility(RelativeLayout.GONE);
                    llTitleBar3.setVisibility(RelativeLayout.GONE);
                    llTitleBar1.setVisibility(RelativeLayout.GONE);

                    llTitleBar4.setVisibility(RelativeLayout.VISIBLE);
                    llTitleBar5.setVisibility(RelativeLayout.GONE);

            } else  if (ad.getTitleLogoPosition()==3) {
                llTitleBar2.setVisibility(RelativeLayout.GONE);
                llTitleBar3.setVisibility(RelativeLayout.GONE);
                llTitleBar1.setVisibility(RelativeLayout.GONE);

                llTitleBar4.setVisibility(RelativeLayout.GONE);
                llTitleBar5.setVisibility(RelativeLayout.GONE);
                pixelsTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, mContext.getResources().getDisplayMetrics());
                params.topMargin=pixelsTop;

            }

            final WebView tvDescription = (WebView) view.findViewById(R.id.tv_description);
            final WebView tvFooter = (WebView) view.findViewById(R.id.tv_footer);
            ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewpager);
            // The pager carries its page count as its tag.
            viewPager.setTag(adImages.length);

            ViewGroup indicatorContainer = (ViewGroup) view.findViewById(R.id.pagesIndicator);

            ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(mContext, adImages, viewPager);

            // tvDescription's tag follows the selected pager page, so a tap on the row opens the
            // link of the page currently shown; an image with no link makes the tap do nothing.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AdImage adImage=(AdImage)tvDescription.getTag();
                    if (adImage != null && adImage.getLink() != null && !adImage.getLink().equals("")) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setData(Uri.parse(adImage.getLink()));
                        mContext.startActivity(intent);
                    }
                }
            });

            // Opens the current page's link on finger up; returning false leaves the event
            // unconsumed so the WebView still handles it.
            tvDescription.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        AdImage adImage = (AdImage) tvDescription.getTag();
                        if (adImage != null && adImage.getLink() != null && !adImage.getLink().equals("")) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setData(Uri.parse(adImage.getLink()));
                            mContext.startActivity(intent);
                        }

                    }
                    return false;
                }
            });
            tvFooter.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // The footer reads the description's tag on purpose, since only
                        // tvDescription tracks the current page.
                        AdImage adImage = (AdImage) tvDescription.getTag();
                        if (adImage != null && adImage.getLink() != null && !adImage.getLink().equals("")) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setData(Uri.parse(adImage.getLink()));
                            mContext.startActivity(intent);
                        }


                    }
                    return false;
                }
            });

            // The first page's description and footer are shown right away; later pages are shown
            // from onPageSelected.
            if (adImages.length > 0) {
                String data=adImages[0].getDescription();
                    tvDescription.setTag(adImages[0]);
                        tvDescription.setWebViewClient(new WebClient());

                        // JavaScript must be on for WebClient's call to Android.resize to run.
                        tvDescription.getSettings().setJavaScriptEnabled(true);

                        final float density = mContext.getResources().getDisplayMetrics().density;

                        // Called from the page once loaded to size the WebView to its content
                        tvDescription.addJavascriptInterface(new Object() {
                            @JavascriptInterface
                            public void resize(final float height) {

                                // The page reports CSS pixels; multiplying by density gives device
                                // pixels, e.g. a height of 300 at density 2.0 becomes 600.
                                final float contentHeight = height * density;
                                // JavaScript interface methods run off the UI thread, so the
                                // height change is posted to the view.
                                tvDescription.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        int h = (int) Math.floor(contentHeight);
                                        setViewHeight(tvDescription, h);
                                    }
                                });

                                Log.i("pasnl", "Content height " + contentHeight);
                            }
                        }, "Android");
                    // The description keeps its current height until resize reports the content;
                    // the footer simply wraps.
                    showHtml(tvDescription, data, false);
                    showHtml(tvFooter, adImages[0].getFooter(), true);

            } else {
                // With no images the tag is cleared, so row, description and footer taps do
                // nothing, and both WebViews are blanked.
                tvDescription.setTag(null);
                tvDescription.loadUrl("about:blank");
                tvFooter.loadUrl("about:blank");
            }

            viewPager.setAdapter(viewPagerAdapter);
            // A recycled row is not attached yet, so setAdapter cannot add the pages; a pager that
            // held none asks for no layout by itself, so one is asked for to add them then.
            viewPager.requestLayout();


            // The indicator only appears when there are at least two pages to move between.
            if (adImages.length < 2) {
                indicatorContainer.setVisibility(View.GONE);
            } else {
                indicatorContainer.setVisibility(View.VISIBLE);
                final LoopingCirclePageIndicator circlePageIndicator = new LoopingCirclePageIndicator(mContext);

                circlePageIndicator.setFillColor(ResourcesCompat.getColor(mContext.getResources(), R.color.primary, null));

                circlePageIndicator.setExtraSpacing(10);
                final AdImage[] adImagesLocal=adImages;
                circlePageIndicator.setViewPager(viewPager);
                // A new indicator is made on every bind, so the old one is removed first to keep
                // one in the container.
                indicatorContainer.removeAllViews();
                indicatorContainer.addView(circlePageIndicator);


                circlePageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    // Starts at -1 so the first selection always loads its page.
                    int currentIndex = -1;
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Example: with 3 real pages, looping position 7 maps to 1; if 1 is
                        // already current the reload is skipped.
                        position = position % circlePageIndicator.getRealCount();
                        if (currentIndex == position) {
                            return;
                        }

                        currentIndex = position;
                        // Falls back to page 0 when the indicator's real count exceeds the image
                        // array.
                        if (position>=adImagesLocal.length)
                            position=0;

                        showHtml(tvDescription, adImagesLocal[position].getDescription(), false);
                        // Tagging after showHtml keeps row and WebView taps pointing at the page
                        // now shown.
                        tvDescription.setTag(adImagesLocal[position]);

                        showHtml(tvFooter, adImagesLocal[position].getFooter(), true);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });

            }
        }
        else if(ad.getAdViewType()==1)
        {
            // Tile style removes the card's padding, title bars, margins and elevation so the
            // tiles carry their own cards.
            frameCardView.setPadding(0,0,0,0);

            llTitleBar1.setVisibility(RelativeLayout.GONE);
            llTitleBar3.setVisibility(RelativeLayout.GONE);
            llTitleBar2.setVisibility(RelativeLayout.GONE);

            llTitleBar4.setVisibility(RelativeLayout.GONE);
            llTitleBar5.setVisibility(RelativeLayout.GONE);

            int pixelsTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, mContext.getResources().getDisplayMetrics());
            int pixelsBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, mContext.getResources().getDisplayMetrics());

            params.topMargin=pixelsTop;
            params.bottomMargin=pixelsBottom;

            int pixels =(int)  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, mContext.getResources().getDisplayMetrics());
            cv.setCardElevation(pixels);

            llMain.setVisibility(RelativeLayout.GONE);
            tlTiles.setVisibility(TableLayout.VISIBLE);
            // Drops the tiles of the previous bind before rows are rebuilt.
            tlTiles.removeAllViewsInLayout();
            if (adImages.length > 0) {
                int i = 0;
                // Tile shape 1 is half width and pairs with the next image only if that is also
                // shape 1, advancing i an extra step; any other shape fills its own row. Example:
                // shapes [1,1,1,2] give rows {0,1}, {2} alone at half width, then {3} at full
                // width.
                while (i < adImages.length) {
                    TableRow row = new TableRow(mContext);
                    TableLayout.LayoutParams lp = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT, 1f);
                    row.setLayoutParams(lp);
                    final AdImage adImage = adImages[i];
                    if (adImage.getTileShape()==1) {

                        // Width 0 with weight 0.5 gives each half tile half the row; the bottom
                        // margin uses one value up to API 23 and 10dp above it.
                        CardView tileCardView1 = createCardView(0, TableRow.LayoutParams.WRAP_CONTENT, 0.5f,10, Build.VERSION.SDK_INT <= 23 ? -130 : 10,8,8, 0);

                        ImageView iv1 = createImageView(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, adImage.getLink());
                        picasso.load(adImage.getUrl()).into(iv1);
                        tileCardView1.addView(iv1);
                        row.addView(tileCardView1);

                        AdImage adImage2 = null;
                        if (i < adImages.length - 1) {
                            if (adImages[i + 1].getTileShape()==1) {
                                adImage2 = adImages[i + 1];
                                i++;
                            }
                        }
                        if (adImage2 != null) {


                            CardView tileCardView2 = createCardView(0, TableRow.LayoutParams.WRAP_CONTENT, 0.5f,10, Build.VERSION.SDK_INT <= 23 ? -130 : 10 ,8,8, 1);

                            final ImageView iv2 = createImageView(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, adImage2.getLink());
                            picasso.load(adImage2.getUrl()).into(iv2);
                            tileCardView2.addView(iv2);
                            row.addView(tileCardView2);

                        }
                    } else {

                        CardView tileCardView1 = createCardView(0, TableRow.LayoutParams.MATCH_PARENT, 1.0f, 10,Build.VERSION.SDK_INT <= 23 ? -130 : 10,8,8, 0);

                        ImageView iv1 = createImageView(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, adImage.getLink());
                        picasso.load(adImage.getUrl()).into(iv1);
                        tileCardView1.addView(iv1);
                        row.addView(tileCardView1);

                    }

                    tlTiles.addView(row);
                    i++;
                }
            }

        }

        // Applied in every view type so the row itself can take clicks and focus.
        view.setFocusable(true);
        view.setClickable(true);

    }

    /**
     * Builds a rounded card for one tile; the margin arguments are in dp and come in the order
     * top, bottom, right, left, while setMargins takes left, top, right, bottom. Example: at
     * density 2.0 a 10dp top becomes 20px.
     */
    private CardView createCardView(int width, int height, float weight,int top, int bottom, int right, int left, int column) {

        CardView cardView=new CardView(mContext);
        TableRow.LayoutParams lp2 = new TableRow.LayoutParams(width, height, weight);
        lp2.column=column;
        lp2.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, left, mContext.getResources().getDisplayMetrics())
                , (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, top, mContext.getResources().getDisplayMetrics())
                , (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, right, mContext.getResources().getDisplayMetrics())
                , (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bottom, mContext.getResources().getDisplayMetrics()));

        cardView.setLayoutParams(lp2);

        int pixels =(int)  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11, mContext.getResources().getDisplayMetrics());

        cardView.setRadius(pixels); // rounding corners to 11dp
        // The 6dp elevation is set after the 11dp radius.
        pixels =(int)  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, mContext.getResources().getDisplayMetrics());


        cardView.setCardElevation(pixels);

        return cardView;
    }

    private ImageView createImageView(int width, int height, final String link) {
        // Adjusted bounds with FIT_XY let the bitmap fill the tile's width.
        ImageView iv = new DynamicHeightImageView(mContext);
        iv.setLayoutParams(new TableRow.LayoutParams(width, height, 1f));
        iv.setAdjustViewBounds(true);
        iv.setScaleType(ImageView.ScaleType.FIT_XY);


        // A null or empty link leaves the image with no click action.
        if (link != null && !link.equals("")) {
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setData(Uri.parse(link));
                    mContext.startActivity(intent);
                }
            });
        } else {
            iv.setOnClickListener(null);
        }
        return iv;

    }



    /** One image loader for the ad rows and their pagers, made once. */
    static synchronized Picasso sharedPicasso(Context context) {
        // Synchronized so concurrent first calls build one instance; the application context keeps
        // it from holding the first caller's Activity.
        if (sharedPicasso == null) {
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .build();
            sharedPicasso = new Picasso.Builder(context.getApplicationContext()).downloader(new OkHttp3Downloader(okHttpClient)).build();
        }
        return sharedPicasso;
    }

    /**
     * Shows a page's HTML, or collapses the WebView to zero height when there is none instead of
     * keeping a blank area. A footer wraps its content; a description is sized by its WebClient.
     */
    private static void showHtml(WebView view, String data, boolean wrapContent) {
        if (data != null && !data.equals("")) {
            if (wrapContent) {
                setViewHeight(view, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // A null base URL is used and the data is read as UTF-8 HTML.
            view.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
        } else {
            // about:blank clears a recycled WebView's previous page.
            view.loadUrl("about:blank");
            setViewHeight(view, 0);
        }
    }

    /**
     * Writes the height into the view's existing layout params and sets them back so a new layout
     * is requested; the view must already have layout params. WRAP_CONTENT passes through
     * unchanged.
     */
    private static void setViewHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = (int) Math.ceil(height);
        view.setLayoutParams(params);
    }


    /**
     * Grows the view's layout height by the given pixels on top of its current value.
     */
    private static void addViewHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height+=height;
        view.setLayoutParams(params);
    }

    /**
     * After each page load asks the page for its body scroll height and passes it to the "Android"
     * interface, sending 0 when the document has no body.
     */
    class WebClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.i("pasnl","Page finished");
            view.loadUrl(
                    "javascript:Android.resize(!document.body?0:document.body.scrollHeight);");
        }


    }

    /**
     * First tick after 2 seconds, then every 4 seconds through Update's rescheduling; calls made
     * while running are ignored.
     */
    public void startTimer()
    {
        if (timerRunning) {
             return;
        }
        // Removing first leaves at most one pending Update.
        handler.removeCallbacks(Update);
        handler.postDelayed(Update, 2000);
        timerRunning=true;
     }

    public void stopTimer()
    {
        // Clearing the flag also stops a tick already queued on the handler from rescheduling.
        handler.removeCallbacks(Update);
        timerRunning=false;
    }

    private final Runnable Update = new Runnable(){
        public void run() {
            Intent nextPage=new Intent(mContext, CardService_.class);
            nextPage.setAction("next_ad_page");
            // A refused startService raises IllegalStateException, which is swallowed so the timer
            // keeps running.
            try {
                mContext.startService(nextPage);
            } catch (IllegalStateException ex) {

            }
            if (timerRunning) {
                handler.removeCallbacks(Update);
                handler.postDelayed(Update, 4000);
            }

        }
    };
}
