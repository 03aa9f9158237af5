/*
 * Lets the signed-in customer choose one of four gift types by tapping images, then either go on
 * to the send-gift screen or fill in a payee form first. Each image handler records the choice in
 * selectedOpt and updates the preview. The "try it now" handler reads selectedOpt and either opens
 * the payee form (for "TAG") or sets the surprise and tagged-to-pay flags on the shared
 * application object before starting EvvirelSendGiftActivity. The payee form can also open
 * straight away when the launching Intent carries a true "tag2pay" extra, and a back press closes
 * it again. The payee can be typed in or picked through the contacts screen.
 */
package com.evvirel.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvirel.android.R;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.application.EvvirelMenuManager;
import com.evvirel.bean.EvvirelContact;
import com.evvirel.business.EvvirelCart;

public class EvvirelGiftTypesActivity extends AppCompatActivity {
    private final String TAG = EvvirelGiftTypesActivity.class.getSimpleName();
    private EvvirelApplication application;
    private RelativeLayout buttonsLyt, payeeLayout;
    private Button tryItNow;
    /**
     * Empty until an image is tapped. Any value other than "TAG" or "SURPRIZE" takes the
     * non-surprise send path in the try-it-now handler, including this empty start value.
     */
    private String selectedOpt = "";
    private ImageView imgSelected;
    private TextView descText,titleTxt;
    Animation animationFadeIn, animationAppear;
    /**
     * Stays false unless the launching Intent carries a "tag2pay" extra set to true.
     */
    private boolean tag2PayCheck = false;
    private EditText  editPayeeName, editPayeeEmail, editPayeePhone;
    private boolean fromIntent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gift_types_activity);
        getSupportActionBar().hide();
        init();
    }

    /**
     * Must run after setContentView in onCreate, because every findViewById here needs the
     * inflated layout.
     */
    private void init() {
        application = (EvvirelApplication) getApplication();
        ImageView imgEGift, imgSurprise, imgTag, imgGroup;
        // Each Animation is loaded once and reused: every tap restarts the same instance on the
        // image, title and description views.
        animationFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        animationAppear = AnimationUtils.loadAnimation(this, R.anim.appear);

        // A fresh cart and menu manager are created on every onCreate, so reopening this screen
        // replaces whatever the application held before; the signed-in customer stays the sender.
        EvvirelMenuManager menuManager = new EvvirelMenuManager(this);
        menuManager.init();
        application.setEvvirelMenuManager(menuManager);
        EvvirelCart cart = new EvvirelCart();
        // The sender uses the customer id as both its first argument and its ElId, with the name
        // and "sender" filled in and the remaining fields left blank.
        EvvirelContact sender = new EvvirelContact(application.getEldCustId(), application.getEldCustName(), "", "sender", "", "");
        sender.setElId(application.getEldCustId());
        cart.setCustId(application.getEldCustId());
        cart.setSender(sender);
        application.setEvvirelCart(cart);

        buttonsLyt = (RelativeLayout) findViewById(R.id.buttons_layout);
        payeeLayout = (RelativeLayout) findViewById(R.id.rlpayeeLyt);

        Button payeeBtn = (Button) findViewById(R.id.payee_btn);
        tryItNow = (Button) findViewById(R.id.try_it_now);
        imgSelected = (ImageView) findViewById(R.id.selected_img_view);

        imgEGift = (ImageView) findViewById(R.id.img_egift);
        imgSurprise = (ImageView) findViewById(R.id.img_surprise);
        imgTag = (ImageView) findViewById(R.id.img_tag);
        imgGroup = (ImageView) findViewById(R.id.img_group);

        descText = (TextView) findViewById(R.id.description_txt);
        titleTxt = (TextView) findViewById(R.id.title_txt);

        editPayeeName = (EditText) findViewById(R.id.payee_name);
        editPayeeEmail = (EditText) findViewById(R.id.payee_email);
        editPayeePhone = (EditText) findViewById(R.id.payee_phone);

        ImageView pickContact = (ImageView) findViewById(R.id.sel_contact);
        pickContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent recipientPickerIntent =
                        new Intent(EvvirelGiftTypesActivity.this,
                                EvvirelContactsListingActivity.class);
                recipientPickerIntent.putExtra(
                        "select_payee",
                        true);
                // Request code 18 is the value onActivityResult checks before refreshing the payee
                // fields.
                startActivityForResult(recipientPickerIntent, 18);
            }
        });
        payeeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                 // Fields are checked in order name, email, phone, and only the first empty one is
                 // reported. Only emptiness is tested, so a value made only of spaces passes.
                 if(editPayeeName.getText().toString().isEmpty()) {
                    Toast.makeText(getApplicationContext(),"Enter Payee Name", Toast.LENGTH_LONG).show();
                    return;
                } else if(editPayeeEmail.getText().toString().isEmpty()) {
                     Toast.makeText(getApplicationContext(),"Enter Payee Email", Toast.LENGTH_LONG).show();
                     return;
                 } else if(editPayeePhone.getText().toString().isEmpty()) {
                     Toast.makeText(getApplicationContext(),"Enter Payee Phone", Toast.LENGTH_LONG).show();
                     return;
                 } else {
                     // The flags and payee contact go on the shared application object, not into
                     // the Intent. The contact is built with a blank id and blank second and
                     // third-from-last fields.
                     application.setSurprise(false);
                     application.setTagged2Pay(true);
                     EvvirelContact payeeContact = new EvvirelContact("", editPayeeName.getText().toString(),
                             editPayeeEmail.getText().toString(), "","", editPayeePhone.getText().toString());
                     application.setPayeeContact(payeeContact);
                     Intent newIntent = new Intent(EvvirelGiftTypesActivity.this,
                             EvvirelSendGiftActivity.class);
                     // Because finish() follows, this screen leaves the back stack, so going back
                     // from the send screen does not return here.
                     newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                     startActivity(newIntent);
                     finish();
                 }
            }
        });

        // hasExtra is tested first, so a missing extra keeps the default false and the gift-type
        // buttons stay visible.
        if(getIntent().hasExtra("tag2pay")) {
            tag2PayCheck = getIntent().getExtras().getBoolean("tag2pay");
        }
        // These visibility changes match the "TAG" branch of the try-it-now handler, and
        // onBackPressed undoes them. Changes to one should be mirrored in the others.
        if(tag2PayCheck) {
            application.setSurprise(false);
            payeeLayout.setVisibility(View.VISIBLE);
            imgSelected.setVisibility(View.INVISIBLE);
            descText.setVisibility(View.INVISIBLE);
            tryItNow.setVisibility(View.INVISIBLE);
            buttonsLyt.setVisibility(View.INVISIBLE);
        }

        tryItNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "TAG" stays on this screen and only swaps in the payee form. The send screen is
                // reached later through the payee button.
                if(selectedOpt.equals("TAG")) {

                    application.setSurprise(false);
                    payeeLayout.setVisibility(View.VISIBLE);
                    imgSelected.setVisibility(View.INVISIBLE);
                    descText.setVisibility(View.INVISIBLE);
                    tryItNow.setVisibility(View.INVISIBLE);
                    buttonsLyt.setVisibility(View.INVISIBLE);

                } else {

                    // The string "SURPRIZE" must match exactly the value the surprise image
                    // handler assigns.
                    if(selectedOpt.equals("SURPRIZE")) {
                        application.setSurprise(true);
                    }
                    else
                        application.setSurprise(false);
                    // Cleared here so a tagged-to-pay flag set on the shared application earlier
                    // does not carry over to a normal send.
                    application.setTagged2Pay(false);
                    Intent newIntent = new Intent(EvvirelGiftTypesActivity.this,
                            EvvirelSendGiftActivity.class);
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(newIntent);
                    finish();
                }
            }
        });

        // Each of the four image handlers sets selectedOpt, swaps the preview image, fades in the
        // title and description, and sets the button's visibility.
        imgEGift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedOpt = "EGIFT";
                imgSelected.startAnimation(animationFadeIn);
                imgSelected.setImageResource(R.drawable.e_gift);
                tryItNow.setVisibility(View.VISIBLE);
                titleTxt.startAnimation(animationFadeIn);
                descText.startAnimation(animationFadeIn);
                titleTxt.setText("X-CHANGER");
                descText.setText(getString(R.string.egift_desc));
            }
        });
        imgSurprise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedOpt = "SURPRIZE";
                imgSelected.startAnimation(animationFadeIn);
                imgSelected.setImageResource(R.drawable.surprise_gift);
                tryItNow.setVisibility(View.VISIBLE);
                titleTxt.startAnimation(animationFadeIn);
                descText.startAnimation(animationFadeIn);
                titleTxt.setText("SURPRISE");
                descText.setText(getString(R.string.surprise_desc));
            }
        });
        imgTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedOpt = "TAG";
                imgSelected.startAnimation(animationFadeIn);
                imgSelected.setImageResource(R.drawable.tag_2_pay);
                tryItNow.setVisibility(View.VISIBLE);
                titleTxt.startAnimation(animationFadeIn);
                descText.startAnimation(animationFadeIn);
                titleTxt.setText("TAG2PAY");
                descText.setText(getString(R.string.tag_desc));
            }
        });
        imgGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedOpt = "GROUP";
                imgSelected.startAnimation(animationFadeIn);
                imgSelected.setImageResource(R.drawable.group_gift);
                // Unlike the other three handlers, this hides the try-it-now button, so a group
                // selection cannot be sent from this screen.
                tryItNow.setVisibility(View.INVISIBLE);
                descText.startAnimation(animationFadeIn);
                titleTxt.startAnimation(animationFadeIn);
                titleTxt.setText("GROUP GIFT");
                descText.setText(getString(R.string.group_desc));
            }
        });
    }

    /**
     * Reads the payee from the application object, not from the result Intent. All three fields
     * are cleared first, so a null payee leaves them empty.
     */
    private void displayPayeeDetails() {
        EvvirelContact payeeContact = application.getPayeeContact();
        editPayeeName.setText("");
        editPayeeEmail.setText("");
        editPayeePhone.setText("");

        if(payeeContact != null) {
            editPayeeName.setText(payeeContact.getName());
            // The +91 country code is dropped and the phone reduced to letters, digits and spaces
            // before it is shown; for example "(098) 765-4321" becomes "098 7654321".
            String payeePhoneVal = payeeContact.getPhone().replace("+91", "").replaceAll("[^a-zA-Z0-9 ]", "");
            // The empty check uses the unprocessed phone. For example, "+91 98765 43210" becomes "
            // 98765 43210" after the replacements and is shown as "9876543210" once the spaces are
            // removed.
            if(!payeeContact.getPhone().isEmpty())
                editPayeePhone.setText(payeePhoneVal.replace(" ", ""));
            // When the cleaned value starts with "0", this overwrites the text set just above with
            // payeePhoneVal minus its first character.
            if(payeePhoneVal.startsWith("0")) {
                editPayeePhone.setText(payeePhoneVal.substring(1, payeePhoneVal.length()));
            }
            // The email is only written when it is non-empty, so an empty one leaves the field as
            // cleared above.
            if(!payeeContact.getEmail().isEmpty())
                editPayeeEmail.setText(payeeContact.getEmail());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 19 from request 18 refreshes the form. Any other result, such as a
        // cancelled pick, leaves the fields as they were.
        if (requestCode == 18) {
            if (resultCode == 19) {
                displayPayeeDetails();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While the payee form is open, back closes it and clears the surprise flag and the stored
        // payee instead of leaving the screen. The title text is not touched here, and the form is
        // set to GONE rather than INVISIBLE.
        if(payeeLayout.getVisibility() == View.VISIBLE) {
            application.setSurprise(false);
            application.setPayeeContact(null);
            buttonsLyt.setVisibility(View.VISIBLE);
            payeeLayout.setVisibility(View.GONE);
            imgSelected.setVisibility(View.VISIBLE);
            descText.setVisibility(View.VISIBLE);
            tryItNow.setVisibility(View.VISIBLE);
        } else {
            // With the form closed, the default back behaviour applies.
            super.onBackPressed();
        }
    }
}
