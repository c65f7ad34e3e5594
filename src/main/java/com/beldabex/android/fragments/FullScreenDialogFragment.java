/*
 * Base full-screen dialog that inflates one layout, binds its views and routes the confirm, cancel
 * and later buttons to overridable handlers that finish the host FullScreenDialogActivity with a
 * result. After the activity is created, finalizeLayout fills each text view from the matching
 * intent extra or, when that is empty, from the resource id returned by its getter; views with
 * neither are hidden. Subclasses change content by overriding the getters and restyle views after
 * calling super.onActivityCreated.
 */
package com.beldabex.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldabex.android.FullScreenDialogActivity;
import com.beldabex.android.R;

public class FullScreenDialogFragment extends AbstractDataProviderFragment {

    /**
     * Protected so subclasses can restyle the bound views after finalizeLayout has filled them.
     */
    protected View vDialog;
    protected View vLogoHeader;
    protected View vHeaderWrapper;
    protected TextView vHeader;
    protected View vHeaderDivider;
    protected TextView vSubHeader;
    protected TextView vBody;
    protected FrameLayout vContent;
    protected TextView vHero;
    protected TextView vHeroPrefix;
    protected ImageView vImage;
    protected TextView vFooter;
    protected TextView vConfirm;
    protected TextView vCancel;
    protected TextView vLater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        vDialog = inflater.inflate(R.layout.fragment_dialog_fullscreen, container, false);
        assert vDialog != null;

        vLogoHeader = vDialog.findViewById(R.id.fragment_dialog_fullscreen_logo_header);
        vHeaderWrapper = vDialog.findViewById(R.id.fragment_dialog_fullscreen_header_wrapper);
        vHeader = (TextView) vDialog.findViewById(R.id.fragment_dialog_fullscreen_header);
        vHeaderDivider = vDialog.findViewById(R.id.fragment_dialog_fullscreen_header_divider);
        vSubHeader = (TextView) vDialog.findViewById(R.id.fragment_dialog_fullscreen_sub_header);
        vBody = (TextView) vDialog.findViewById(R.id.fragment_dialog_fullscreen_body);
        vContent = (FrameLayout) vDialog.findViewById(R.id.fragment_dialog_fullscreen_content);
        vHeroPrefix = (TextView) vDialog.findViewById(R.id.fragment_dialog_fullscreen_hero_prefix);
        vHero = (TextView) vDialog.findViewById(R.id.fragment_dialog_fullscreen_hero);
        vImage = (ImageView) vDialog.findViewById(R.id.fragment_dialog_fullscreen_image);
        vFooter = (TextView) vDialog.findViewById(R.id.fragment_dialog_fullscreen_footer);
        vConfirm = (TextView) vDialog.findViewById(R.id.fragment_dialog_fullscreen_confirm);
        vConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirm();
            }
        });
        vCancel = (TextView) vDialog.findViewById(R.id.fragment_dialog_fullscreen_cancel);
        vCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });
        vLater = (TextView) vDialog.findViewById(R.id.fragment_dialog_fullscreen_later);
        vLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLater();
            }
        });

        return vDialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Subclasses that restyle views must do so after this super call, or finalizeLayout would
        // overwrite their text.
        finalizeLayout();
    }

    /**
     * Final so the fill order stays fixed. A header with neither text nor id makes layoutText hide
     * vHeader and return false, and the logo header is shown in place of the header wrapper.
     */
    protected final void finalizeLayout() {
        if (!layoutText(getHeaderTextId(), getHeaderText(), vHeader)) {
            vLogoHeader.setVisibility(View.VISIBLE);
            vHeaderWrapper.setVisibility(View.GONE);
        } else {
            vLogoHeader.setVisibility(View.GONE);
            vHeaderWrapper.setVisibility(View.VISIBLE);
        }

        layoutText(getSubHeaderTextId(), getSubHeaderText(), vSubHeader);
        layoutText(getBodyTextId(), getBodyText(), vBody);

        // In landscape the hero, its prefix and the image are all hidden, whatever the getters
        // return.
        if (isLandscape()) {
            vHero.setVisibility(View.GONE);
            vHeroPrefix.setVisibility(View.GONE);
            vImage.setVisibility(View.GONE);
        } else {
            // In portrait, hero text hides the image; without hero text, the image is set from
            // getImageResourceId.
            if (layoutText(getHeroTextId(), getHeroText(), vHero)) {
                vImage.setVisibility(View.GONE);
            } else {
                vImage.setImageResource(getImageResourceId());
            }
        }

        layoutText(getFooterTextId(), getFooterText(), vFooter);

        layoutText(getConfirmTextId(), getConfirmText(), vConfirm);
        layoutText(getCancelTextId(), getCancelText(), vCancel);
        layoutText(getLaterTextId(), getLaterText(), vLater);
    }

    /**
     * Non-empty text wins over the resource id. The id is used only when the text is null or empty
     * and the id is above zero. Otherwise the view is hidden and false is returned. For example, a
     * header id of 0 with no HEADER extra hides the header and yields false. The view is never
     * made visible again here.
     */
    public boolean layoutText(int textId, CharSequence text, TextView view) {
        if (TextUtils.isEmpty(text)) {
            if (textId > 0) {
                view.setText(textId);
            } else {
                view.setVisibility(View.GONE);
                return false;
            }
        } else {
            view.setText(text);
        }
        return true;
    }

    /**
     * The default id of 0 means no resource, so each such field shows only what the intent extra
     * supplies.
     */
    protected int getHeaderTextId() {
        return 0;
    }

    protected CharSequence getHeaderText() {
        return getActivity().getIntent().getCharSequenceExtra("HEADER");
    }

    protected int getSubHeaderTextId() {
        return 0;
    }

    protected CharSequence getSubHeaderText() {
        return getActivity().getIntent().getCharSequenceExtra("SUB_HEADER");
    }

    protected int getBodyTextId() {
        return 0;
    }

    protected CharSequence getBodyText() {
        return getActivity().getIntent().getCharSequenceExtra("BODY");
    }

    protected int getHeroTextId() {
        return 0;
    }

    protected CharSequence getHeroText() {
        return getActivity().getIntent().getCharSequenceExtra("HERO");
    }

    protected int getImageResourceId() {
        // Reads the IMAGE extra, falling back to the add-credit-card drawable.
        return getActivity().getIntent().getIntExtra("IMAGE", R.drawable.dialog_add_credit_card);
    }

    protected int getFooterTextId() {
        return 0;
    }

    protected CharSequence getFooterText() {
        return getActivity().getIntent().getCharSequenceExtra("FOOTER");
    }

    protected int getConfirmTextId() {
        return 0;
    }

    protected CharSequence getConfirmText() {
        return getActivity().getIntent().getCharSequenceExtra("CONFIRM");
    }

    protected int getCancelTextId() {
        return 0;
    }

    protected CharSequence getCancelText() {
        return getActivity().getIntent().getCharSequenceExtra("CANCEL");
    }

    protected int getLaterTextId() {
        return 0;
    }

    protected CharSequence getLaterText() {
        return getActivity().getIntent().getCharSequenceExtra("LATER");
    }

    public void onConfirm() {
        // The cast assumes the host is a FullScreenDialogActivity; a detached fragment does
        // nothing.
        final FullScreenDialogActivity activity = (FullScreenDialogActivity) getActivity();
        if (activity != null) {
            activity.finishAnimated(Activity.RESULT_OK);
        }
    }

    public void onCancel() {
        final FullScreenDialogActivity activity = (FullScreenDialogActivity) getActivity();
        if (activity != null) {
            activity.finishAnimated(Activity.RESULT_CANCELED);
        }
    }

    public void onLater() {
        // Later behaves exactly like cancel unless a subclass overrides it.
        onCancel();
    }
}
