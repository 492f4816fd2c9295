/*
 * Builds one page of an image slider from the slider_tcb layout. getView shows the base class
 * description and, if setImageUrl ran first, loads the image into a Fresco SimpleDraweeView. Taps
 * on the image and on the description area go to an optional TcbSliderClickListener. getView keeps
 * the description TextView so that setDescription and getUpdatedDescription can later change or
 * read the text on screen.
 */
package uk.co.syvovel.thechairmansbao.Other.Slider;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.facebook.drawee.view.SimpleDraweeView;

import uk.co.syvovel.thechairmansbao.R;

public class TcbSlider extends BaseSliderView {

    private String url;
    /**
     * Set only by getView and replaced on each call, so it points at the most recently built view;
     * it is null until getView runs.
     */
    private TextView description;
    private TcbSliderClickListener tcbSliderClickListener;

    public TcbSlider(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.slider_tcb,null);
        LinearLayout descriptionLayout = v.findViewById(R.id.description_layout);
        final SimpleDraweeView target = v.findViewById(R.id.daimajia_slider_image);
        description = v.findViewById(R.id.description);
        bindEventAndShow(v, target);

        description.setText(getDescription());

        // With no URL set, this method gives the image view no URI.
        if (url != null){
            target.setImageURI(Uri.parse(url));
        }

        target.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is read when the tap happens, so it may be set after getView has
                // built the view.
                if (tcbSliderClickListener != null){
                    tcbSliderClickListener.onImageClick(view);
                }
            }
        });

        descriptionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tcbSliderClickListener != null){
                    tcbSliderClickListener.onDescriptionClick();
                }
            }
        });

        return v;
    }

    public void setImageUrl(String url) {
        this.url = url;
    }

    public void setDescription(String s){
        // Before getView has run there is no TextView, so the text is dropped rather than stored
        // for later.
        if (description != null){
            description.setText(s);
        }
    }

    public String getUpdatedDescription(){
        // Returns the text currently on screen, which may differ from the base class description
        // after setDescription.
        return description != null ? description.getText().toString() : "";
    }

    public void setTcbSliderClickListener(TcbSliderClickListener tcbSliderClickListener) {
        this.tcbSliderClickListener = tcbSliderClickListener;
    }

    public interface TcbSliderClickListener{
        void onImageClick(View v);
        void onDescriptionClick();
    }
}
