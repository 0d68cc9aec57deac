/*
 * Static helpers used by the app's activities to open, share and browse remote entries through
 * locally cached files, swap listing fragments into the directory-list container, format
 * certificate chains for display and pick authentication methods from server realms. Files are
 * mapped by URI path into the app's private cache folder, exposed through a FileProvider content
 * URI and handed to other apps with an implicit intent. Fragment helpers pass the directory, sort
 * order and search text as arguments and decide back-stack behaviour per call. startAuthentication
 * fetches realms asynchronously and either continues the chosen auth flow or reports an error.
 */
package com.quanoren.aw.android.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.common.collect.Lists;
import com.quanoren.aw.android.R;
import com.quanoren.aw.android.api.AuthMethod;
import com.quanoren.aw.android.api.AuthProvider;
import com.quanoren.aw.android.api.Realm;
import com.quanoren.aw.android.api.error.ApiException;
import com.quanoren.aw.android.api.error.BadServerException;
import com.quanoren.aw.android.api.error.InvalidClientCertException;
import com.quanoren.aw.android.api.error.InvalidTokenException;
import com.quanoren.aw.android.api.error.UnknownErrorException;
import com.quanoren.aw.android.ui.dialog.ListenerFactory;
import com.quanoren.aw.android.ui.activity.BaseActivity;
import com.quanoren.aw.android.ui.activity.DirectoryListingActivity;
import com.quanoren.aw.android.ui.task.AsyncFetch;
import com.quanoren.aw.android.ui.task.AuthDialogType;
import com.quanoren.aw.android.ui.task.Callback;
import com.quanoren.aw.android.ui.fragment.CertificateFragment;
import com.quanoren.aw.android.ui.fragment.EntryListFragment;
import com.quanoren.aw.android.ui.fragment.bean.EntryItem;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.appserver.shared.resource.ListingRequest;
import com.quanoren.aw.commons.util.PathUtils;
import com.quanoren.text.DomainNames;

import java.io.File;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ActivityHelper {

    /**
     * Shared platform MIME lookup table, used by getMimeType for every open and share.
     */
    private static final MimeTypeMap mimeTypes = MimeTypeMap.getSingleton();

    public static void openFile(AppCompatActivity activity, Uri uri) {
        // The file must already sit in the cache under the URI's path; getUriForFile throws
        // IllegalArgumentException if it lies outside the paths configured for this authority.
        File file = getCachedFile(activity, uri);
        Uri contentUri = FileProvider.getUriForFile(activity, "com.quanoren.aw.android.fileprovider", file);
        String mimeType = getMimeType(uri);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(contentUri, mimeType);
        // The viewer app has no access to the private files dir, so the read grant on the content
        // URI is what lets it open the file.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Raised when no installed app handles this MIME type; the type is passed as a message
            // argument.
            ErrorDialogs.showErrorWithArgs(activity, "file_open_failed", e, mimeType);
        }
    }

    public static void openEntry(AppCompatActivity activity, EntryItem item, EntryListFragment listing, ListenerFactory.ActionListener listener) {
        // Files start a transfer with openResult set, directories open a new listing screen, and
        // any other entry type is ignored.
        switch (item.getEntry().getType()) {
            case FILE:
                startTransfer(activity, Collections.singletonList(item.getEntry()), listing.getCurrentDirectory(), listener, true);
                break;
            case DIRECTORY:
                String entryName = item.getEntry().getName();
                // Entry names outside the current directory are resolved against it.
                if (!DomainNames.normalize(entryName).startsWith(DomainNames.normalize(listing.getCurrentDirectory()))) {
                    // For example, current directory "/docs" and entry "reports" become
                    // "/docs/reports".
                    entryName = new File(listing.getCurrentDirectory(), entryName).getPath();
                }
                openDirectory(activity, entryName);
                break;
            default:
                break;
        }
    }

    public static void startTransfer(AppCompatActivity activity, List<Entry> entries, String currentDirectory, ListenerFactory.ActionListener listener, boolean openResult) {
        // The transfer itself is driven by ListenerFactory; this only builds it and shows it.
        new ListenerFactory(activity, entries, currentDirectory, openResult, listener).show();
    }

    public static void openDirectory(AppCompatActivity activity, String directory) {
        Intent intent = new Intent(activity, DirectoryListingActivity.class);
        intent.putExtra("currentDirectory", directory);
        if (activity instanceof BaseActivity) {
            // The referral is carried only when the caller is a BaseActivity; other activities
            // start the listing without it.
            intent.putExtra("com.quanoren.aw.android.ui.activity.AnywhereActivity.referral", ((BaseActivity) activity).getReferral());
        }
        activity.startActivity(intent);
    }

    /**
     * Callers must pass at least one URI, since a single URI is read with get(0) and the MIME type
     * is built from the list.
     */
    public static void shareFiles(AppCompatActivity activity, List<Uri> uri) {
        boolean multiple;
        ArrayList<Uri> imageUris = Lists.newArrayList();
        String mimeType = null;
        for (Uri uri1 : uri) {
            File file = getCachedFile(activity, uri1);
            Uri contentUri = FileProvider.getUriForFile(activity, "com.quanoren.aw.android.fileprovider", file);
            imageUris.add(contentUri);
            if (mimeType == null) {
                mimeType = getMimeType(uri1);
            } else if (!mimeType.equals("*/*") && !mimeType.equals(getMimeType(uri1))) {
                mimeType = "*/*";
            }
        }

        multiple = imageUris.size() > 1;
        // One file uses ACTION_SEND with a single stream extra; two or more use
        // ACTION_SEND_MULTIPLE with a list extra.
        String action = multiple ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND;
        Intent i = new Intent(action);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setType(mimeType);
        if (multiple) {
            i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        } else {
            i.putExtra(Intent.EXTRA_STREAM, imageUris.get(0));
        }

        try {
            activity.startActivityForResult(i, 32776);
        } catch (ActivityNotFoundException e) {
            ErrorDialogs.showErrorWithKey(activity, "file_share_failed", e);
        }
    }

    /**
     * Adds the fragment when the directoryList container is empty and replaces the current one
     * otherwise, returning the same instance so callers can keep a reference; arguments are set
     * before the commit so the fragment can read them when created.
     */
    public static <T extends Fragment> T showFragment(AppCompatActivity activity, T fragment, String currentDirectory, String searchCriterion, boolean deregisterListeners) {
        FragmentManager manager = activity.getSupportFragmentManager();
        Fragment fragm = manager.findFragmentById(R.id.directoryList);
        FragmentTransaction transaction = manager.beginTransaction();

        Bundle bundle = new Bundle();
        bundle.putString("currentDirectory", currentDirectory);
        if (searchCriterion != null) {
            bundle.putString("searchCriterion", searchCriterion);
        }
        fragment.setArguments(bundle);

        if (fragm == null) {
            transaction.add(R.id.directoryList, fragment);
        } else {
            transaction.replace(R.id.directoryList, fragment);
        }
        // Fade in the new fragment; add it to the back stack unless that is disallowed
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        if (deregisterListeners) {
            // With deregisterListeners set, Back does not return to the previous listing.
            transaction.disallowAddToBackStack();
        } else {
            transaction.addToBackStack(null);
        }
        transaction.commit();
        return fragment;
    }

    /**
     * Same flow as showFragment, but also stores the sort order as its string form, so sorting
     * must not be null, omits currentDirectory when cwd is null, and registers the fragment under
     * tag for later lookup by tag.
     */
    public static <T extends Fragment> T showSortedFragment(AppCompatActivity activity, T fragment, String cwd, ListingRequest.SortBy sorting, String searchCriterion, String tag, boolean deregisterListeners) {
        FragmentManager manager = activity.getSupportFragmentManager();
        Fragment fragm = manager.findFragmentById(R.id.directoryList);
        FragmentTransaction transaction = manager.beginTransaction();

        Bundle bundle = new Bundle();
        if (cwd != null) {
            bundle.putString("currentDirectory", cwd);
        }
        bundle.putString("sorting", sorting.toString());
        if (searchCriterion != null) {
            bundle.putString("searchCriterion", searchCriterion);
        }
        fragment.setArguments(bundle);

        if (fragm == null) {
            transaction.add(R.id.directoryList, fragment, tag);
        } else {
            transaction.replace(R.id.directoryList, fragment, tag);
        }
        // Fade in the new fragment; add it to the back stack unless that is disallowed
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        if (deregisterListeners) {
            transaction.disallowAddToBackStack();
        } else {
            transaction.addToBackStack(null);
        }
        transaction.commit();
        return fragment;
    }

    /**
     * Shows the described chain in txtCertificateScroll, replacing any fragment already there; the
     * text travels as the cert_chain_key argument.
     */
    public static void showCertificateChain(AppCompatActivity activity, String certificateDescription) {
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();

        CertificateFragment certificateFragment = new CertificateFragment();
        Bundle bundle = new Bundle();
        bundle.putString("cert_chain_key", certificateDescription);
        certificateFragment.setArguments(bundle);

        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.txtCertificateScroll);

        if (fragment != null) {
            transaction.replace(R.id.txtCertificateScroll, certificateFragment);
        } else {
            transaction.add(R.id.txtCertificateScroll, certificateFragment);
        }

        transaction.commit();
    }

    /**
     * Looks up a string resource by its name at runtime, for example an error key, and returns
     * null when no such resource exists, which getIdentifier reports as id 0.
     */
    public static String getStringResource(Context context, String name) {
        Resources res = context.getResources();
        int id = res.getIdentifier(name, "string", context.getPackageName());
        if (id != 0) {
            return context.getText(id).toString();
        }
        return null;
    }

    /**
     * The URI path is appended under filesDir/cache, so a URI with path "/a/b.txt" maps to
     * filesDir/cache/a/b.txt.
     */
    private static File getCachedFile(AppCompatActivity activity, Uri uri) {
        File cacheDir = new File(activity.getFilesDir(), "cache");
        return new File(cacheDir, uri.getPath());
    }

    private static String getMimeType(Uri uri) {
        return mimeTypes.hasExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()))
                ? mimeTypes.getMimeTypeFromExtension(com.google.common.io.Files.getFileExtension(uri.getPath()))
                : "*/*";
    }

    /**
     * Resolves each entry against cwd; entries that resolve to the same path yield one key, and an
     * empty list gives an empty set.
     */
    public static Set<String> collectEntryKeys(String cwd, List<EntryItem> entries) {
        HashSet<String> result = new HashSet<>();
        for (EntryItem item : entries) {
            result.add(PathUtils.resolveEntryPath(cwd, item.getEntry()));
        }
        return result;
    }

    public static String describeCertificates(X509Certificate[] certificates, Context context) {
        StringBuilder sb = new StringBuilder();
        // sep only marks whether a certificate has been written yet: the first certificate is
        // preceded by a newline, each later one by the separator string.
        String sep = null;
        for (X509Certificate cert : certificates) {
            if (sep == null) {
                sb.append("\n");
                sep = "";
            } else {
                sb.append(context.getString(R.string.untrustedCertificateDialog_seperator));
            }
            sb.append(context.getString(R.string.untrustedCertificateDialog_subjectFormat,
                    cert.getSubjectX500Principal().getName("RFC2253")));
            sb.append(context.getString(R.string.untrustedCertificateDialog_versionFormat,
                    cert.getVersion()));

            DateFormat dateFormat = DateFormat.getDateInstance(
                    DateFormat.LONG, context.getResources().getConfiguration().locale);

            Date notBefore = cert.getNotBefore();
            Date notAfter = cert.getNotAfter();

            // The date block and its closing newline appear only if at least one validity date is
            // present.
            if (notBefore != null || notAfter != null) {
                if (notBefore != null) {
                    sb.append(context.getString(R.string.untrustedCertificateDialog_notBeforeFormat,
                            dateFormat.format(notBefore)));
                }
                if (notAfter != null) {
                    sb.append(context.getString(R.string.untrustedCertificateDialog_notAfterFormat,
                            dateFormat.format(notAfter)));
                }
                sb.append("\n");
            }

            BigInteger serialNumber = cert.getSerialNumber();
            if (serialNumber != null) {
                sb.append(context.getString(R.string.untrustedCertificateDialog_serialNumberFormat,
                        serialNumber));
            }

            String sigAlg = cert.getSigAlgName();
            if (sigAlg != null) {
                sb.append(context.getString(R.string.untrustedCertificateDialog_sigAlgFormat, sigAlg));
            }
        }
        return sb.toString();
    }

    public static AuthMethod findDefaultAuthMethod(Realm realm) {
        for (AuthMethod method : realm.getMethods()) {
            // The default method is the first one whose priority is 1. If none match, the result
            // is null.
            if (method.getPriority() == 1) {
                return method;
            }
        }
        return null;
    }


    /**
     * Returns the first provider with a matching id, or null when none matches or the list is
     * empty.
     */
    public static AuthProvider findProviderById(List<AuthProvider> providers, long providerId) {
        AuthProvider result = null;
        for (AuthProvider provider : providers) {
            if (provider.getProviderId() == providerId) {
                result = provider;
                break;
            }
        }
        return result;
    }

    public static boolean containsAuthMethod(AuthMethod.LoginType loginType, AuthProvider.ProviderType providerType, List<Realm> realms) {
        boolean result = false;
        // The labelled break stops both loops at the first realm method matching both the login
        // type and the provider type; no realms or no match gives false.
        out: for (Realm realm : realms) {
            for (AuthMethod method : realm.getMethods()) {
                if (method.getLoginType().equals(loginType) && method.getProviderType().equals(providerType)) {
                    result = true;
                    break out;
                }
            }
        }
        return result;
    }

    public static void startAuthentication(final AppCompatActivity activity, final AuthMethod.LoginType loginType, final AuthProvider.ProviderType providerType,
                                                final AuthDialogType authType, String awServer) {
        AsyncFetch fetchRealms =
                new AsyncFetch(new Callback<List<Realm>>() {
                    @Override
                    public void onSuccess(List<Realm> realms) {
                        // An empty realm list lets the flow proceed, as does any realm offering
                        // the requested login and provider type.
                        if (realms.size() == 0 || containsAuthMethod(loginType, providerType, realms)) {
                            authType.execute();
                        } else {
                            ApiException error;
                            // A missing password login is reported as an invalid token, any other
                            // missing login type as an invalid client certificate.
                            if (loginType.equals(AuthMethod.LoginType.USER_PASSWORD)) {
                                error = new InvalidTokenException();
                            } else {
                                error = new InvalidClientCertException();
                            }
                            authType.deliverError(error);
                        }
                    }

                    @Override
                    public void onError(ApiException error) {
                        if (error instanceof UnknownErrorException) {
                            // Unrecognised errors are shown as a bad-server error, wrapping the
                            // original one.
                            error = new BadServerException(error);
                        }
                        ErrorDialogs.showErrorDialog(
                                activity, AuthDialogType.RegistrationFlow.AUTHENTICATION.toString().toLowerCase(), error.getErrorKey(), error);
                    }
                }, awServer, activity);
        fetchRealms.execute();
    }

}
