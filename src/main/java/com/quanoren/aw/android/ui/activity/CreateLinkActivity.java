/*
 * Lets the user create a share link for one file or folder. The user picks internal or public
 * access, view, upload and edit rights, an access code and an expiry, then taps Done, which starts
 * a ShareLinkTask and opens ShareLinkActivity with the result. The entry type, access permissions
 * and transfer service come from static fields of EntryListFragment, so those must be set before
 * this activity starts. Server API version and preference flags decide which controls appear and
 * which stay locked. The days field and the date field are kept in step: typing days recomputes
 * the date, and picking a date recomputes the days.
 */
package com.quanoren.aw.android.ui.activity;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.common.base.Strings;
import com.quanoren.aw.android.R;
import com.quanoren.aw.android.api.PrivatePreferences;
import com.quanoren.aw.android.api.error.ApiException;
import com.quanoren.aw.android.fts.FileTransferService;
import com.quanoren.aw.android.ui.dialog.FinishOnOkDialog;
import com.quanoren.aw.android.ui.dialog.MessageDialog;
import com.quanoren.aw.android.ui.fragment.EntryListFragment;
import com.quanoren.aw.android.ui.task.Callback;
import com.quanoren.aw.android.ui.dialog.DialogActionListener;
import com.quanoren.aw.android.ui.task.ShareLinkTask;
import com.quanoren.aw.android.util.AccessPermissions;
import com.quanoren.aw.android.util.ErrorDialogs;
import com.quanoren.aw.android.util.FilePermission;
import com.quanoren.aw.android.util.Visibility;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.appserver.shared.resource.ShareLinkRequest.PermissionType;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.util.PathUtils;

import org.apache.commons.io.FilenameUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class CreateLinkActivity extends AppCompatActivity
                                implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
                                DialogActionListener
{
    /**
     * Request code that onActivityResult matches to close this activity when ShareLinkActivity
     * returns.
     */
    private static final int REQUEST_CODE_SHARE_LINK     = 1234;
    /**
     * Pattern used both to write the default expiry date and to parse the date field back into
     * days. The date picker and applyExpiryDays build the same month/day/year text by hand.
     */
    private static final String SIMPLE_DATE_FORMAT       = "MM/dd/yyyy";

    private EditText expDaysField;
    private TextView expDateField;
    private Switch viewSwitch;
    private Switch uploadSwitch;
    private Switch linkExpSwitch;
    private RelativeLayout msOfficeLayout;
    private Switch canEditSwitch;

    private String fileName;
    private PrivatePreferences settings;

    /**
     * Cached expiry date parts, with the month zero-based as in Calendar. A value of zero means
     * not chosen yet, and setExpiryDate then fills it from today plus the day count.
     */
    private int expYear;
    private int expMonth;
    private int expDay;
    /**
     * Becomes true only in onCreateOptionsMenu. Until then, switch changes made while the screen
     * is set up do not show the no-permission dialog, and initDefaults may fill in the default day
     * count.
     */
    private boolean menuReady;

    private String uniqueId;

    private String objectName;

    private MenuItem doneMenuItem;     // Menu Item for disabling Done button
    private TextView folderLabel;
    private AccessPermissions permissions;

    private Entry.EntryType entryType;
    private FileTransferService transferService;

    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        setContentView(R.layout.create_link_activity);

        uniqueId = getIntent().getStringExtra("uniqueId");

        // objectName is used as the name of folder or filename
        objectName = getIntent().getStringExtra("objectname");

        // These static fields are read before setupPermissionViews, which already queries
        // permissions. A null here makes setup throw.
        entryType = EntryListFragment.sharedEntryType;
        permissions = EntryListFragment.sharedPermissions;
        transferService = EntryListFragment.sharedTransferService;

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_clear);
        actionBar.setDisplayHomeAsUpEnabled(true);

        PrivatePreferences settings = PrivatePreferences.getInstance(this);
        boolean msOfficeEnabled = settings.isOfficeOnlineServerEnabled();
        boolean editStateOn = settings.isEditSharingEnabled();
        Set<String> msOfficeListTypes = settings.getOfficeOnlineEditExtensions();

        Switch accessCodeBar = (Switch)findViewById(R.id.generateAccessCodeSwitch);
        final RadioGroup rdg = (RadioGroup)findViewById(R.id.radioGroupShareType);
        viewSwitch = (Switch)findViewById(R.id.viewSwitchBar);
        uploadSwitch = (Switch)findViewById(R.id.uploadSwitchBar);

        expDateField = (TextView)findViewById(R.id.linkExpDate);
        expDaysField = (EditText)findViewById(R.id.linkExpDays);
        msOfficeLayout = (RelativeLayout)findViewById(R.id.msOfficeLayout);
        canEditSwitch = (Switch)findViewById(R.id.canEditSwitchBar);

        // Must run after objectName is read, because it derives fileName. fileName is then used
        // for the file extension on the next lines.
        setupPermissionViews(msOfficeEnabled, editStateOn, msOfficeListTypes);
        // Also sets the settings field that setExpiryDate reads later. The text watcher is
        // attached only after this call, so filling in the defaults here does not trigger
        // applyExpiryDays.
        initDefaults();

        expDateField.setOnClickListener(this);
        canEditSwitch.setOnCheckedChangeListener(this);
        viewSwitch.setOnCheckedChangeListener(this);
        uploadSwitch.setOnCheckedChangeListener(this);

        String fileExtension = getFileExtension(fileName);

        // The listener is registered before selectRadioOption, so the radio check made during
        // setup already applies the matching permission switches.
        rdg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
                                       {
                                           @Override
                                           public void onCheckedChanged(RadioGroup group, int checkedId)
                                           {
                                               switch(checkedId) {
                                                   case R.id.radioInternal:
                                                       // Switching back to internal re-enables the edit
                                                       // switch that public mode disabled. This happens
                                                       // only when the Office section is visible.
                                                       if ((msOfficeLayout.getVisibility() == View.VISIBLE) && !(canEditSwitch.isEnabled())) {
                                                           canEditSwitch.setChecked(true);
                                                           canEditSwitch.setEnabled(true);
                                                       }
                                                       applyInternalPermissions(accessCodeBar, fileExtension, msOfficeListTypes);
                                                       break;

                                                   case R.id.radioPublic:
                                                       applyPublicPermissions(accessCodeBar);
                                                       // Public links never allow editing, so the edit
                                                       // switch is turned off and locked while public is
                                                       // selected.
                                                       if (msOfficeLayout.getVisibility() == View.VISIBLE) {
                                                           canEditSwitch.setChecked(false);
                                                           canEditSwitch.setEnabled(false);
                                                       }
                                                       break;
                                               }
                                           }
                                       }
        );

        updatePublicOptionEnabled(rdg);
        // Runs before lockSwitchIfDisabled, because that method reads whether the public option is
        // checked. setSwitchStates, called through the radio listener, already ends with the same
        // lock, so the call here only repeats it once setup is done.
        selectRadioOption(rdg);
        lockSwitchIfDisabled(accessCodeBar);

        linkExpSwitch = ((Switch)findViewById(R.id.linkExpSwitch));
        // Without expiry support, links must expire, so the expiry on/off switch is hidden and the
        // maximum allowed day count is shown instead.
        if(! supportsExpiry()) {
            showMaxDays();
            ((Switch)findViewById(R.id.linkExpSwitch)).setVisibility(View.GONE);
        }
        else {
            linkExpSwitch.setOnCheckedChangeListener(this);
            ((TextView)findViewById(R.id.maxDaysToShare)).setVisibility(View.GONE);
        }

        expDaysField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field is ignored, so clearing the field while typing shows no error.
                // Other input is parsed in applyExpiryDays.
                String days = expDaysField.getText().toString().trim();
                if (days.length() > 0)
                    applyExpiryDays(days);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.create_link_menu, menu);
        doneMenuItem = menu.findItem(R.id.doneButton);
        // Marks the Done item as available to setDoneEnabled and turns on permission checks in
        // updateDoneButton.
        menuReady = true;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;

            case R.id.doneButton:
                // Done falls through to return true. Home finishes the activity without creating a
                // link.
                createLink();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.linkExpDaysId:
                expDaysField.requestFocus();
                break;

            case R.id.linkExpDate:
                // The date picker opens only when the date field already has text. Passing 0 days
                // makes setExpiryDate use the cached date, or today plus the default days.
                String daysToShare = ((expDateField != null) ? expDateField.getText().toString() : "");

                if (! daysToShare.isEmpty()) {
                    setExpiryDate(false, 0);
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        switch (buttonView.getId())
        {
            case R.id.viewSwitchBar:
                updateDoneButton();

                // Edit rights depend on view rights: turning view off also turns edit off and
                // stops the user from toggling it.
                if(!isChecked) {
                    canEditSwitch.setChecked(false);
                    canEditSwitch.setClickable(false);
                }
                else {
                    canEditSwitch.setClickable(true);
                }
                break;

            case R.id.uploadSwitchBar:
                updateDoneButton();
                break;

            case R.id.linkExpSwitch:
                setExpirySectionVisible(isChecked);

                if(isChecked) {
                    // Turning expiry back on refills the fields. Because menuReady is true by
                    // then, a value the user already typed is kept.
                    initDefaults();
                }
                else {
                    expDaysField.clearFocus();
                }
                break;

            case R.id.canEditSwitchBar:
                updateDoneButton();
                break;
        }
    }

    private void updateDoneButton()
    {
        // Before the menu exists there is no Done item. The checks are skipped so that switch
        // changes made during setup do not raise the dialog.
        if(menuReady) {
            // When view, upload and edit are all off, a dialog explains that a link needs some
            // permission, and Done is disabled until one is turned on again.
            if(! hasAnyPermission()) {
                FinishOnOkDialog dialog = new FinishOnOkDialog(this,
                        getResources().getString(R.string.createLink_LinkPermissions_description), false);
                dialog.show();
                setDoneEnabled(false);
            }
            else {
                setDoneEnabled(true);
            }
        }
    }

    private void setExpirySectionVisible(boolean isChecked)
    {
        TextView daysToShareLink = (TextView)findViewById(R.id.linkExpDaysId);
        TextView DaysTitle = (TextView)findViewById(R.id.linkExpDateId);

        // The fields are made INVISIBLE rather than GONE, so the layout keeps its space. Their
        // labels switch to a dimmed system color.
        if (! isChecked) {
            expDateField.setVisibility(View.INVISIBLE);
            expDaysField.setVisibility(View.INVISIBLE);
            daysToShareLink.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.tab_indicator_text));
            DaysTitle.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.tab_indicator_text));
        } else {
            expDateField.setVisibility(View.VISIBLE);
            expDaysField.setVisibility(View.VISIBLE);
            daysToShareLink.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorActionModeStatusBar));
            DaysTitle.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorActionModeStatusBar));
        }
    }

    private void setDoneEnabled(boolean enabled)
    {
        if(doneMenuItem != null) {
            doneMenuItem.setEnabled(enabled);
        }

        if(enabled) {
            // An alpha of 255 shows the icon fully opaque, and 100 dims it to match the disabled
            // state.
            doneMenuItem.getIcon().setAlpha(255);
        } else {
            doneMenuItem.getIcon().setAlpha(100);
        }
    }

    /**
     * Signed in again after the token ran out: the link is created again.
     */
    @Override
    public void onSuccess()
    {
        createLink();
    }

    @Override
    public void onCancel()
    {
    }

    private void createLink()
    {
        // Text that is empty or not a number throws NumberFormatException and is reported by the
        // catch below. Zero or negative values get their own message.
        String daysToShare = expDaysField.getText().toString();
        try {
            int expDays = Integer.parseInt(daysToShare);
            if (expDays <= 0)
            {
                new MessageDialog(this, getResources().getString(R.string.createLinkDialog_negativeDayToShare), false).show();
                return;
            }

            // Any choice other than internal, which means public, is sent to the task as secondary
            // access.
            boolean secondaryAccess = ! ((RadioButton) findViewById(R.id.radioInternal)).isChecked();
            PermissionType type = getPermissionType();
            Switch accessCodeBar = (Switch)findViewById(R.id.generateAccessCodeSwitch);
            boolean generateAnAccessCodeState = accessCodeBar.isChecked();
            boolean isLinkExpChecked = linkExpSwitch.isChecked();

            Callback<String> shareLinkCallback = new Callback<String>() {

                @Override
                public void onSuccess(String linkDir) {
                    // The result is "link" or "link,accessCode". For example, "abc,1234" opens the
                    // link abc with code 1234, and "abc" opens it with an empty code, which
                    // openShareLink leaves out of the intent. An empty result opens nothing.
                    if (! linkDir.isEmpty()) {
                        String linkData[] = linkDir.split(",");
                        if (linkData.length > 1)
                            openShareLink(linkData[0], linkData[1]);
                        else
                            openShareLink(linkData[0], "");
                    }
                }

                @Override
                public void onError(ApiException exception) {
                    ErrorDialogs.showError(CreateLinkActivity.this, exception);
                }
            };

            //
            // Set up the request
            //
            ShareLinkTask shareLinkTask = new ShareLinkTask(
                    CreateLinkActivity.this,
                    shareLinkCallback,
                    objectName,
                    uniqueId,
                    isLinkExpChecked ? expDays : null,
                    secondaryAccess,          // Secondary Only
                    generateAnAccessCodeState,
                    type,
                    transferService);

            shareLinkTask.execute();

        } catch (NumberFormatException nfe) {
            String message = getResources().getString(R.string.createLinkDialog_invalidDaysToShareMessage);
            new MessageDialog(this, message, false).show();
        }
    }

    private void applyExpiryDays(String daysToShare)
    {
        // Reached from the days text watcher. A value that is not a number shows an error. Zero or
        // negative values are silently ignored, and createLink rejects them later.
        int expDays = 0;
        String invalidData = getResources().getString(R.string.createLinkDialog_invalidDaysToShareMessage);

        if (Strings.isNullOrEmpty(daysToShare)) {
            return;
        }

        try {
            expDays = Integer.parseInt(daysToShare);
            if (expDays <= 0)
                return;

            // Clears the cached date so setExpiryDate recomputes it from the typed count. For
            // example, typing 5 shows today plus 5 days.
            expYear = 0;
            expMonth = 0;
            expDay = 0;
            setExpiryDate(true, expDays);

        } catch (NumberFormatException nfe) {
            new MessageDialog(this, invalidData, false).show();
            return;
        }
    }

    private void setExpiryDate(boolean fromEditText, int daysToShare)
    {
        Calendar calendar = Calendar.getInstance();

        // A day count of 0 means use the default days from settings. Any other value replaces that
        // default.
        int delta = (int) settings.getDefaultDaysToShare();
        delta = (daysToShare == 0) ? delta : daysToShare;
        calendar.add(Calendar.DAY_OF_MONTH, delta);

        // Fields that are still zero are taken from the computed calendar, while fields set
        // earlier are kept. applyExpiryDays clears all three first, so typing always gives a fresh
        // date. Month 0 is January, so the month counts as unset only with the year.
        boolean monthUnset = (expYear == 0);
        expYear = (expYear == 0) ? calendar.get(Calendar.YEAR) : expYear;
        expMonth = monthUnset ? calendar.get(Calendar.MONTH) : expMonth;
        expDay = (expDay == 0) ? calendar.get(Calendar.DAY_OF_MONTH) : expDay;

        if (fromEditText) {
            // Calendar months are zero-based, so one is added for display. For example, MONTH 0
            // and day 7 of year 2030 shows 1/7/2030.
            expDateField.setText((expMonth+1)+"/"+expDay+"/"+expYear);
        }
        else {
            DatePickerDialog dialog = new DatePickerDialog(
                    this,
                    R.style.DatePickerDialogTheme,
                    new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(DatePicker view, int year, int month, int day) {
                            expYear = year;
                            expMonth = month;
                            expDay = day;
                            expDateField.setText((month + 1) + "/" + day + "/" + year);
                        }
                    },
                    expYear,
                    expMonth,
                    expDay
            );

            // The earliest date the picker allows is tomorrow, so a link cannot expire today or
            // earlier.
            Calendar minDate = Calendar.getInstance();
            minDate.add(Calendar.DATE, 1);
            dialog.getDatePicker().setMinDate(minDate.getTimeInMillis());

            // Servers without expiry support also limit the picker to today plus the maximum days
            // to share.
            if (! supportsExpiry()) {
                Calendar maxDate = Calendar.getInstance();
                maxDate.add(Calendar.DATE, (int) settings.getMaxDaysToShare());
                dialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
            }

            // Runs however the picker closes. It turns the date text back into a day count, and
            // setting the days field then fires the text watcher, which recomputes and rewrites
            // the date. Text that cannot be parsed leaves the days field unchanged.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    try {
                        Calendar now = Calendar.getInstance();
                        Calendar afterNDays = new GregorianCalendar();
                        Date date = (new SimpleDateFormat(SIMPLE_DATE_FORMAT)).parse(expDateField.getText().toString());
                        afterNDays.setTime(date);
                        int expDays = daysBetween(now.getTime(), date);
                        expDaysField.setText(Integer.toString(expDays));

                    } catch (ParseException pe) {
                        return;
                    }
                }
            });

            dialog.show();
        }
    }

    private int daysBetween(Date d1, Date d2) {
        // Integer division drops any part day, and one is added. Example: now is noon, and the
        // parsed date is midnight three days ahead. That is 2.5 days, which truncates to 2, plus 1
        // gives 3.
        return (int)((d2.getTime() - d1.getTime()) / TimeUnit.DAYS.toMillis(1) + 1);
    }

    private void showMaxDays()
    {
        TextView maxDaysToShare = (TextView)findViewById(R.id.maxDaysToShare);

        PrivatePreferences settings = PrivatePreferences.getInstance(this);
        Long maxDays = settings.getMaxDaysToShare();
        // Fills the maximum-days label shown when expiry cannot be turned off. The limit is the
        // same one setExpiryDate applies to the picker.
        maxDaysToShare.setText(String.format(getString(R.string.createLink_maximumDaysToShareText), maxDays.toString()));
    }

    private void initDefaults()
    {
        settings = PrivatePreferences.getInstance(this);
        String existingDate = expDateField.getText().toString();
        String existingExpDays = expDaysField.getText().toString();

        // The default day count is filled in only during setup. Later calls keep whatever is in
        // the field, even if it is empty.
        if (Strings.isNullOrEmpty(existingExpDays) && ! menuReady) {
            expDaysField.setText(Long.toString(settings.getDefaultDaysToShare()));
        } else {
            expDaysField.setText(existingExpDays);
        }

        if (! Strings.isNullOrEmpty(existingDate)) {
            expDateField.setText(existingDate);
        } else {
            Calendar calendar = Calendar.getInstance();

            // With no date shown yet, the date field starts at today plus the default days,
            // formatted with SIMPLE_DATE_FORMAT.
            calendar.add(Calendar.DAY_OF_MONTH, (int) settings.getDefaultDaysToShare());
            Date tomorrow = calendar.getTime();
            String dateString = new SimpleDateFormat(SIMPLE_DATE_FORMAT).format(tomorrow);
            expDateField.setText(dateString);
        }
    }

    private void setupPermissionViews(boolean msOfficeEnabled, boolean editStateOn, Set<String> msOfficeListTypes)
    {
        folderLabel = (TextView)findViewById(R.id.folderOrfileLabel);
        //Set up the name of folder or file
        TextView folderOrfileName = (TextView)findViewById(R.id.folderOrfileName);
        // fileName is the last path element of objectName. It is shown here and later passed to
        // ShareLinkActivity.
        fileName = PathUtils.getFileName(objectName);
        folderOrfileName.setText(fileName);

        RelativeLayout permissionLayout = (RelativeLayout)findViewById(R.id.permissionLayout);
        if (isFile()) {
            folderLabel.setText(R.string.description_fileIcon);
            setPermissionLayoutVisible(permissionLayout, true);

        } else {
            folderLabel.setText(R.string.description_folderIcon);
            setPermissionLayoutVisible(permissionLayout, false);
        }

        updateCanEditSwitch(fileName, msOfficeEnabled, editStateOn, msOfficeListTypes);
    }

    private void setPermissionLayoutVisible(RelativeLayout permissionLayout, boolean isFile)
    {
        PrivatePreferences settings = PrivatePreferences.getInstance(this);
        //Hide layout if REST API ver < 210 or if file
        if(settings.getRestApiVersion().isLessThan(RestApiVersion.VERSION_210) || isFile) {
            permissionLayout.setVisibility(View.GONE);
        }
    }

    private void updatePublicOptionEnabled(RadioGroup rdg)
    {
        RadioButton rdgPublic = (RadioButton)rdg.findViewById(R.id.radioPublic);
        // Public is offered when the entry's visibilities include PUBLIC, or when
        // isPublicAccessible allows it.
        boolean canShare = (permissions.getVisibilities().contains(Visibility.PUBLIC) || isPublicAccessible());
        rdgPublic.setEnabled(canShare);
    }

    private void applyInternalPermissions(Switch accessCodeBar, String fileExtension, Set<String> msOfficeListTypes)
    {
        // Without edit rights, READ_INTERNAL alone gives view-only and WRITE_INTERNAL alone gives
        // upload-only. Having both or neither falls through to the view-and-upload branch.
        boolean viewOnly = permissions.getPermissions().contains(FilePermission.READ_INTERNAL);
        boolean writeOnly = permissions.getPermissions().contains(FilePermission.WRITE_INTERNAL);
        boolean msOfficeFile = containsPath(fileExtension, msOfficeListTypes);
        // Editing is allowed for folders, or for files whose extension is in the Office edit list,
        // and only when the entry grants EDIT and the edit section is shown.
        boolean canEdit = permissions.getPermissions().contains(FilePermission.EDIT) && (msOfficeFile || (!isFile()))
                && msOfficeLayout.getVisibility() == View.VISIBLE;

        final boolean canViewOnly = viewOnly && !writeOnly;
        final boolean canUploadOnly = !viewOnly && writeOnly;

        // Both switches are unlocked first, because an earlier call may have locked one of them.
        viewSwitch.setClickable(true);
        uploadSwitch.setClickable(true);

        // Example: READ_INTERNAL and EDIT without WRITE_INTERNAL turns view and edit on, and
        // leaves upload disabled.
        if (canViewOnly && canEdit) {    // view only and can edit
            viewSwitch.setChecked(true);
            canEditSwitch.setChecked(true);
            setSwitchStates(true, false, true, accessCodeBar);
        }
        else if (canViewOnly) {     // View Only
            viewSwitch.setChecked(true);
            viewSwitch.setClickable(false);
            setSwitchStates(true, false, false, accessCodeBar);
        }
        else if (canUploadOnly) {    // Upload Only
            uploadSwitch.setChecked(true);
            uploadSwitch.setClickable(false);
            setSwitchStates(false, true, false, accessCodeBar);
        }
        else if (!canEdit) {     // can View & upload but not edit
            viewSwitch.setChecked(true);
            setSwitchStates(true, true, false, accessCodeBar);
        }
        else {          // can View, upload and edit
            viewSwitch.setChecked(true);
            canEditSwitch.setChecked(true);
            setSwitchStates(true, true, true, accessCodeBar);
        }
    }

    private void applyPublicPermissions(Switch accessCodeBar)
    {
        // Public view-only means public visibility without WRITE_PUBLIC. Upload-only needs
        // WRITE_PUBLIC and no READ_PUBLIC. Every other combination enables both switches, with
        // view on.
        final boolean canViewOnly =  permissions.getVisibilities().contains(Visibility.PUBLIC) &&
                                    !permissions.getPermissions().contains(FilePermission.WRITE_PUBLIC);
        final boolean canUploadOnly = permissions.getVisibilities().contains(Visibility.PUBLIC) &&
                                     permissions.getPermissions().contains(FilePermission.WRITE_PUBLIC) &&
                                    !permissions.getPermissions().contains(FilePermission.READ_PUBLIC);

        if(canViewOnly) {
            // View Only
            viewSwitch.setChecked(true);
            viewSwitch.setClickable(false);
            setSwitchStates(true, false, false, accessCodeBar);
        }
        else if(canUploadOnly) {
            // Upload Only
            uploadSwitch.setChecked(true);
            uploadSwitch.setClickable(false);
            setSwitchStates(false, true, false, accessCodeBar);
        }
        else {
            viewSwitch.setChecked(true);
            setSwitchStates(true, true, false, accessCodeBar);
        }
    }

    private boolean isPublicAccessible()
    {
        boolean isPublic = permissions.getVisibilities().contains(Visibility.PUBLIC) && permissions.isOpen();
        boolean canRead = permissions.getPermissions().contains(FilePermission.READ_PUBLIC);
        boolean canWrite = permissions.getPermissions().contains(FilePermission.WRITE_PUBLIC);
        // A file needs open public visibility plus READ_PUBLIC. A folder needs open public
        // visibility plus READ_PUBLIC or WRITE_PUBLIC.
        return isFile() ? (isPublic && canRead) : (isPublic && (canRead || canWrite));
    }

    private void selectRadioOption(RadioGroup rdg)
    {
        // Public is preselected whenever isPublicAccessible holds. The radio listener then applies
        // the matching permissions.
        if(isPublicAccessible()) {
            rdg.check(R.id.radioPublic);
        }
        else {
            rdg.check(R.id.radioInternal);
        }
    }

    private void openShareLink(String linkDir, String accessCode)
    {
        Intent intent = new Intent(CreateLinkActivity.this, ShareLinkActivity.class);
        intent.putExtra("objectName", fileName);
        intent.putExtra("linkPath", linkDir);

        if(! Strings.isNullOrEmpty(accessCode)) {
            intent.putExtra("accessCode", accessCode);
        }
        // Started for a result so that this activity closes when the share screen returns.
        startActivityForResult(intent, REQUEST_CODE_SHARE_LINK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Closes on any result code from the share screen, so the user returns to the previous
        // screen rather than to this form.
        if(requestCode == REQUEST_CODE_SHARE_LINK) {
            finish();
        }
    }

    /**
     * Whether the server's REST API version is at least RestApiVersion.VERSION_200.
     */
    private Boolean supportsVersion200()
    {
        PrivatePreferences prefs = PrivatePreferences.getInstance(this);
        return(prefs.getRestApiVersion().isGreaterThanOrEqualTo(RestApiVersion.VERSION_200));
    }

    /**
     * Disables the access code switch on servers older than RestApiVersion.VERSION_200.
     * Otherwise the switch is turned on and locked when the settings require an access code
     * for all links, or for public links while the public option is selected.
     * @param accessCodeRequired the access code switch
     */
    private void lockSwitchIfDisabled(Switch accessCodeRequired)
    {
        if (! supportsVersion200()) {
            accessCodeRequired.setClickable(false);
            accessCodeRequired.setEnabled(false);
        }
        else {
            PrivatePreferences settings = PrivatePreferences.getInstance(this);
            if (settings.isRequireAccessCodeAllLinks()) {
                accessCodeRequired.setChecked(true);
                accessCodeRequired.setClickable(false);
                accessCodeRequired.setEnabled(false);
            }
            else if ((((RadioButton)findViewById(R.id.radioPublic)).isChecked()) &&
                        settings.isRequireAccessCodePublicLinks()) {

                accessCodeRequired.setChecked(true);
                accessCodeRequired.setClickable(false);
                accessCodeRequired.setEnabled(false);
            }
        }
    }

    /**
     * Check to see if expiry checkbox is to be shown or not.
     */
    private Boolean supportsExpiry()
    {
        PrivatePreferences prefs = PrivatePreferences.getInstance(this);
        return (prefs.getRestApiVersion().isGreaterThanOrEqualTo(RestApiVersion.VERSION_300) &&
                prefs.isAllowLinksWithoutExpiration());
    }

    private boolean hasAnyPermission()
    {
        // Done needs at least one of view, upload or edit to be on.
        return (viewSwitch.isChecked() || uploadSwitch.isChecked() || canEditSwitch.isChecked());
    }

    private void setSwitchStates(boolean viewSwitchEnabled, boolean uploadSwitchEnabled,
                                boolean canEditSwitchEnabled, Switch accessCodeBar)
    {
        viewSwitch.setEnabled(viewSwitchEnabled);
        uploadSwitch.setEnabled(uploadSwitchEnabled);

        // uncheck the edit switch if editing is not allowed
        if (canEditSwitch.isEnabled() && !canEditSwitchEnabled) {
            canEditSwitch.setChecked(false);
        }

        // if viewSwitch is disabled due to permissions, uncheck it
        if (! viewSwitchEnabled) {
            viewSwitch.setChecked(false);
        }

        // if uploadSwitch is disabled, or both switches are enabled, uncheck it
        if (! uploadSwitchEnabled || (viewSwitchEnabled && uploadSwitchEnabled)) {
            uploadSwitch.setChecked(false);
        }

        // When an access code is required for all links, turn the switch on and lock it
        PrivatePreferences settings = PrivatePreferences.getInstance(this);
        boolean requireAccessCode = settings.isRequireAccessCodeAllLinks();
        if (requireAccessCode && ! accessCodeBar.isSelected()) {
            accessCodeBar.setChecked(requireAccessCode);
        }

        accessCodeBar.setClickable(! requireAccessCode);
        accessCodeBar.setEnabled(! requireAccessCode);
        // The public-links requirement and the older-server lock apply again after each change.
        lockSwitchIfDisabled(accessCodeBar);
    }

    private PermissionType getPermissionType()
    {
        // The checks go from the broadest rights to the narrowest. For example, view and edit
        // without upload gives READ_EDIT, and upload with edit but not view gives WRITE_ONLY. With
        // all switches off it returns null, which updateDoneButton normally prevents by disabling
        // Done.
        if(viewSwitch.isChecked() && uploadSwitch.isChecked() && canEditSwitch.isChecked()) {
            return PermissionType.READ_WRITE_EDIT;
        }

        if(viewSwitch.isChecked() && uploadSwitch.isChecked()) {
            return PermissionType.READ_WRITE;
        }

        if(viewSwitch.isChecked() && canEditSwitch.isChecked()) {
            return PermissionType.READ_EDIT;
        }

        if(viewSwitch.isChecked()) {
            return PermissionType.READ_ONLY;
        }

        if(uploadSwitch.isChecked()) {
            return PermissionType.WRITE_ONLY;
        }

        return null;
    }

    private boolean isFile()
    {
        return (entryType == Entry.EntryType.FILE);
    }

    private boolean containsPath(String fileExtension, Set<String> msOfficeListTypes)
    {
        // A null extension list or an empty extension counts as no match.
        if(msOfficeListTypes != null && ! Strings.isNullOrEmpty(fileExtension)) {
            return msOfficeListTypes.contains(fileExtension);
        }
        return false;
    }

    private String getFileExtension(String fileName)
    {
        // The extension is taken from the fileName field, not from the argument. Folders get null,
        // which containsPath treats as no match.
        return(isFile() ? FilenameUtils.getExtension(this.fileName) : null);
    }

    private void updateCanEditSwitch(String fileName, boolean msOfficeEnabled, boolean editStateOn, Set<String> msOfficeListTypes)
    {
        String fileType = getFileExtension(fileName);
        boolean msOfficeFile = containsPath(fileType, msOfficeListTypes);

        boolean aclAllowsEdit = permissions.getPermissions().contains(FilePermission.EDIT);
        boolean enableEditSwitch = !isFile() || msOfficeFile;

        // The edit option appears only when the Office server is enabled, edit sharing is on, the
        // entry grants EDIT, and the entry is a folder or an Office-editable file. Otherwise the
        // whole section is hidden.
        if (! (msOfficeEnabled && enableEditSwitch && editStateOn && aclAllowsEdit)) {
            canEditSwitch.setChecked(false);
            canEditSwitch.setEnabled(false);
            msOfficeLayout.setVisibility(View.GONE);
        }
        else {
            // Office files get a plain edit label. Folders get labels and a description for
            // creating and editing documents.
            if (msOfficeFile) {
                canEditSwitch.setText(getResources().getString(R.string.createLink_can_edit_switchbar_label));
            }
            else {
                canEditSwitch.setText(getResources().getString(R.string.createLink_can_create_edit_switchbar_label));
                TextView canEditDesc = (TextView)findViewById(R.id.canEditDesc);
                canEditDesc.setText(getResources().getString(R.string.createLink_can_create_edit_description));
            }
        }
    }
}
