/*
 * Offers signature capture to apps as one shared instance that drives a single
 * SignatureCaptureDialog. Construction checks that the context is an AppCompatActivity and keeps
 * its support fragment manager for showing the dialog. Configuration, export and rendering calls
 * are forwarded to the dialog. startSignatureCapture attaches a listener that turns dialog results
 * into notifier callbacks, then shows the dialog unless it is already added.
 */
package de.melrobex.signoapi.signing.signcapture;

import android.content.Context;
import android.graphics.Rect;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import de.melrobex.signoapi.log.LogMessages;
import de.melrobex.signoapi.api.STSignatureCapture;
import de.melrobex.signoapi.api.STSignatureCaptureConfig;
import de.melrobex.signoapi.api.STSignatureCaptureNotifier;
import de.melrobex.signoapi.common.STSignatureCaptureException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The implementation of STSignatureCapture.
 */
public class SignatureCaptureImpl implements STSignatureCapture {
    /**
     * Shared across callers until releaseInstance clears it.
     */
    private static STSignatureCapture instance = null;
    private static final Logger logger = Logger.getLogger("global");
    private STSignatureCaptureNotifier notifier;
    private FragmentManager fragmentManager;
    private SignatureCaptureDialog dialog;

    /**
     * Throws STSignatureCaptureException for a null or non-activity context, logging the message
     * at SEVERE first. The dialog is built before the fragment manager is checked.
     */
    private SignatureCaptureImpl(Context context) throws STSignatureCaptureException {
        if (context == null) {
            String logMsg = LogMessages.format("STSignatureCapture", "Context is null");
            logger.log(Level.SEVERE, logMsg);
            throw new STSignatureCaptureException(logMsg);
        } else if (!(context instanceof AppCompatActivity)) {
            String logMsg = LogMessages.format("STSignatureCapture", "Invalid context. No activity context.");
            logger.log(Level.SEVERE, logMsg);
            throw new STSignatureCaptureException(logMsg);
        } else {
            dialog = new SignatureCaptureDialog(context);
            fragmentManager = ((AppCompatActivity) context).getSupportFragmentManager();

            if (fragmentManager == null) {
                throw new STSignatureCaptureException("STSignatureCapture instance could not be created.");
            } else {
                logger.log(Level.FINER, "STSignatureCapture instance created.");
            }
        }
    }

    /**
     * Creates an instance of SignatureCaptureImpl.
     *
     * @param context - The context of the app.
     * @return New {@link STSignatureCapture} instance or existing instance for subsequent calls.
     */
    public static STSignatureCapture getInstance(Context context) throws STSignatureCaptureException {
        // Later calls return the first instance and ignore their context, so passing another
        // activity has no effect until releaseInstance is called.
        if (instance == null) {
            instance = new SignatureCaptureImpl(context);
        }
        return instance;
    }

    /**
     * Removes the reference to the shared instance.
     */
    public static void releaseInstance() {
        // The next getInstance then builds a new instance and dialog; the old dialog is not
        // dismissed here.
        instance = null;
    }

    @Override
    public void configureDialog(final Rect bounds, final STSignatureCaptureConfig config) {
        dialog.setCaptureBounds(bounds);
        dialog.setConfig(config);
        logger.log(Level.FINER, "Called configureDialog().");
    }

    @Override
    public byte[] getSignData() {
        logger.log(Level.FINER, "Called getSignData().");
        // Each call asks the dialog again; nothing is cached in this class.
        return dialog.exportSignature();
    }

    @Override
    public byte[] getSignautureImage(float x, float y, int width, int height) throws STSignatureCaptureException {
        logger.log(Level.FINER, "Called getSignautureImage() with {0},{1},{2},{3} ", new Object[]{x, y, width, height});
        // Rendering failures from the dialog reach the caller as STSignatureCaptureException.
        return dialog.renderSignatureImage(x, y, width, height);
    }

    @Override
    public void resizeCaptureDialog() {
        dialog.startCapture();
    }

    @Override
    public void setLicenseKey(final String licenseKey) {
        logger.log(Level.FINER, "Called setLicenseKey().");
        dialog.setSigningText(licenseKey);
    }

    @Override
    public void setSignatureCaptureNotifier(final STSignatureCaptureNotifier signatureCaptureNotifier) {
        // The notifier is read only when a result arrives, so it can be set or replaced after
        // capture has started.
        this.notifier = signatureCaptureNotifier;
        logger.log(Level.FINER, "Called setSignatureCaptureNotifier().");
    }

    @Override
    public void startSignatureCapture() {
        logger.log(Level.FINER, "Called startSignatureCapture().");
        // A new listener is installed on every call, even when the dialog is already showing.
        dialog.setListener(new SignatureCaptureDialog.Listener() {
            private void notifyCancelled() {
                if (notifier != null) {
                    notifier.capturingCancelled();
                }
            }

            private void notifyConfirmed(int captureCount) {
                if (notifier != null) {
                    notifier.capturingConfirmed(captureCount);
                }
            }

            @Override
            public void onResult(SignatureCaptureDialog.ResultCode resultCode, CaptureResult result) {
                // OK reports the number of captured samples, CANCEL reports cancellation, and any
                // other code sends nothing.
                if (resultCode == SignatureCaptureDialog.ResultCode.OK) {
                    notifyConfirmed(result.getSamples().size());
                } else if (resultCode == SignatureCaptureDialog.ResultCode.CANCEL) {
                    notifyCancelled();
                }
            }
        });

        // A dialog already added to the fragment manager is not shown a second time.
        if (dialog.isAdded()) {
            return;
        }

        dialog.show(fragmentManager, "SignDialog");
    }
}
