package com.dorsavia.android.driver.fragment;

import android.app.Activity;
import android.content.res.TypedArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.callbacks.SendSmsCallback;
import com.dorsavia.android.driver.core.BaseFragment;

import java.util.ArrayList;

/**
 * The message picker of BookingSendSMSActivity: a tapped template is handed back by its string
 * resource id, a typed message as text.
 */
public class SendSmsFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    protected SendSmsCallback callback;
    /** String resource ids of the templates, in list order. */
    protected int[] templateIds = new int[0];
    protected EditText customMessageView;

    @Override
    protected int getLayoutResId() {
        return R.layout.booking_send_sms_fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement SendSmsCallback, or this cast throws
        // ClassCastException.
        this.callback = (SendSmsCallback) activity;
    }

    @Override
    protected void initViews(View rootView) {
        TypedArray templates = getResources().obtainTypedArray(R.array.booking_sms_templates);
        templateIds = new int[templates.length()];
        ArrayList<String> texts = new ArrayList<>();
        for (int i = 0; i < templates.length(); i++) {
            templateIds[i] = templates.getResourceId(i, 0);
            texts.add(getString(templateIds[i]));
        }
        templates.recycle();

        ListView list = (ListView) rootView.findViewById(R.id.sms_template_list);
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, texts));
        list.setOnItemClickListener(this);

        customMessageView = (EditText) rootView.findViewById(R.id.sms_custom_message);

        for (int id : new int[]{R.id.button_send, R.id.button_cancel}) {
            rootView.findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        callback.onTemplateMessage(templateIds[position]);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_send:
                callback.onCustomMessage(customMessageView.getText().toString().trim());
                break;
            case R.id.button_cancel:
                // The host only clears its result, so the picker closes it here.
                callback.onCancelled();
                getActivity().finish();
                break;
        }
    }
}
