/*
 * Offers to save a business to the address book or to the favourites list, hiding each option that
 * is already done. onCreate hides the favourites button for an existing favourite and the contacts
 * button when the business has no phone or already exists as a contact. onClick performs the
 * chosen save and logs a click code with the business's transaction and impression ids. Once both
 * saves are complete it disables and relabels the save button in the view the caller passed in,
 * and then it dismisses.
 */
package com.pelnonix.android.ypmobile.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.MIPActivity;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPM;
import com.pelnonix.android.ypmobile.common.SyncDataDetails;
import com.pelnonix.android.ypmobile.util.ContactAccessorSdk3_4;
import com.pelnonix.android.ypmobile.util.RecordKeeper;

import org.json.JSONObject;

public class SaveDialog
    extends Dialog
    implements View.OnClickListener
{

  private Activity              m_context;
  /**
   * The caller's view that holds the swipe_item_save button which onClick disables.
   */
  private View                  m_view;
  private SyncDataDetails       biz;
  private ContactAccessorSdk3_4 contact;

  public SaveDialog(Activity context,
                    SyncDataDetails biz,
                    View view)
  {
    super(context);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    m_context = context;
    this.biz = biz;
    m_view = view;
    contact = new ContactAccessorSdk3_4(m_context);
  }

  @Override
  public void onClick(View v)
  {
    {
      // Both ids come from the top-level JSON; impression_id falls back to
      // impression_data.impression_id, and missing values stay null.
      final JSONObject json = this.biz.getJSONObject();
      String transactionId = json.optString("transaction_id", null);
      String impressionId = json.optString("impression_id", null);

      if (impressionId == null)
      {
        JSONObject data = json.optJSONObject("impression_data");
        if (data != null)
          impressionId = data.optString("impression_id", null);
      }

      // Adds the contact only if it does not already exist, then logs code 36 and click code 11.
      if (v.getId() == R.id.save_to_addressbook_btn)
        if (!contact.doesContactExist(biz))
        {
          contact.addToContact(biz);
          MIPActivity.logging(36);
          YPM.manager.getClickLogger().submit("11", biz.getID(),
            transactionId, impressionId, null, null);
        }

      if (v.getId() == R.id.save_to_mystuff_btn)
      {
        try
        {
          // The business JSON is tagged ypobjectType business before storing and logging code 88.
          // Any exception is swallowed, and the dialog still goes on to the check and dismiss
          // below.
          if (!RecordKeeper.getInstance().isFavorite(biz))
          {
            RecordKeeper.getInstance().storeFavorites(
              biz.getJSONObject().put("ypobjectType", "business"), 0);
            YPM.manager.getClickLogger().submit("88", biz.getID(),
              transactionId, impressionId, null, null);
          }
        }
        catch (Exception e)
        {}
      }

      // The save button is disabled only when both saves are done; a business with an empty phone
      // counts as done for contacts, matching the check in onCreate.
      if (RecordKeeper.getInstance().isFavorite(biz)
          && (biz.getPhone().length() == 0 || contact.doesContactExist(biz)))
      {
        m_view.findViewById(R.id.swipe_item_save).setEnabled(false);
        Button text = ((Button) m_view.findViewById(R.id.swipe_item_save));
        if (text != null)
          ((Button) m_view.findViewById(R.id.swipe_item_save))
            .setText("Saved");
        text.setBackgroundResource(R.drawable.savebutton_disabled);
        v.setEnabled(false);
      }
      // Dismisses after every click, whichever option was chosen.
      dismiss();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.savedialog);
    TextView add_to_mystuff = (TextView) findViewById(R.id.save_to_mystuff_btn);
    TextView save_to_contacts = (TextView) findViewById(R.id.save_to_addressbook_btn);

    if (RecordKeeper.getInstance().isFavorite(biz))
    {
      add_to_mystuff.setVisibility(View.GONE);
    }

    if (biz.getPhone().length() == 0 || contact.doesContactExist(biz))
    {
      save_to_contacts.setVisibility(View.GONE);
    }

    add_to_mystuff.setOnClickListener(this);
    save_to_contacts.setOnClickListener(this);
  }
}
