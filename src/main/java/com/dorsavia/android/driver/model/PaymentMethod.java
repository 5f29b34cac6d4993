/*
 * Lists the payment methods a booking can have, each tied to the text the backend JSON uses, so
 * BookingData can map names both ways. getMethodName turns a method into a localized label through
 * the application context, with OTHER as the fallback.
 */
package com.dorsavia.android.driver.model;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.core.WebnetApplication;

public enum PaymentMethod {

        OTHER("other"),
        CASH("cash"),
        ACCOUNT("account"),
        CARD("credit-card");

        private String mJsonName;

    PaymentMethod(String jsonName) {
            mJsonName = jsonName;
        }

        public String getJsonName() {
            return mJsonName;
        }

        /**
         * Overloads rather than overrides Object.equals: it compares the JSON name with a string,
         * and null never matches.
         */
        public boolean equals(String other) {
            if (other == null)
                return false;
            else
                return mJsonName.equals(other);
        }

    public String getMethodName()
    {
        String name = WebnetApplication.getContext().getString(R.string.payment_method_other);
        switch (this)
        {
            case CASH:
                name = WebnetApplication.getContext().getString(R.string.payment_method_cash);
                break;
            case ACCOUNT:
                name = WebnetApplication.getContext().getString(R.string.payment_method_account);
                break;
            case CARD:
                name = WebnetApplication.getContext().getString(R.string.payment_method_card);
                break;
            default:
                break;
        }
        return name;
    }
}
