/*
 * Turns failures into localized user-facing text. Failure, an IOException, and ArgumentFailure, an
 * IllegalArgumentException, each carry a Kind and use that Kind's text as their message. transport
 * sorts a raw IOException into a Kind. message picks a text for any Throwable by its type. server
 * maps a server code, and then the HTTP status, to a text, and legacyCode turns known fixed
 * message texts back into such codes.
 */
package com.soltatro.android;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

final class UserErrors {

    /**
     * Every constant needs a case in local; otherwise local throws AssertionError.
     */
    enum Kind {
        TIMEOUT, UNREACHABLE, CONNECTION_CLOSED, NETWORK, TLS, INTERRUPTED,
        INVALID_LINK, RESPONSE_TOO_LARGE, INVALID_RESPONSE, GOOGLE_UNAVAILABLE,
        TRIAL_UNAVAILABLE, TRIAL_DEVICES_BOUND, LOCATION_UNAVAILABLE,
        NO_CONFIGURATIONS, INVALID_CONFIGURATION, UNSAFE_CONFIGURATION
    }

    /**
     * message() calls local(kind) again rather than reusing the text fixed when the exception was
     * built.
     */
    static final class Failure extends IOException {
        final Kind kind;

        Failure(Kind kind) {
            super(local(kind));
            this.kind = kind;
        }
    }

    static final class ArgumentFailure extends IllegalArgumentException {
        final Kind kind;

        ArgumentFailure(Kind kind) {
            super(local(kind));
            this.kind = kind;
        }
    }

    /**
     * The cause only chooses the kind; it is not attached to the new exception.
     */
    static Failure transport(IOException cause) {
        return new Failure(transportKind(cause));
    }

    /**
     * The order follows the class hierarchy. SocketTimeoutException is an InterruptedIOException,
     * so it is tested before INTERRUPTED. ConnectException and NoRouteToHostException are
     * SocketExceptions, so UNREACHABLE comes before CONNECTION_CLOSED. For example, a
     * ConnectException yields UNREACHABLE, not CONNECTION_CLOSED.
     */
    private static Kind transportKind(IOException cause) {
        if (cause instanceof SocketTimeoutException) {
            return Kind.TIMEOUT;
        }
        if (cause instanceof SSLException) {
            return Kind.TLS;
        }
        if (cause instanceof UnknownHostException
                || cause instanceof NoRouteToHostException
                || cause instanceof ConnectException) {
            return Kind.UNREACHABLE;
        }
        if (cause instanceof SocketException || cause instanceof EOFException) {
            return Kind.CONNECTION_CLOSED;
        }
        if (cause instanceof InterruptedIOException) {
            return Kind.INTERRUPTED;
        }
        return Kind.NETWORK;
    }

    /**
     * Failure is itself an IOException, so it must be tested before the generic IOException
     * branch; the SubscriptionFetch types are tested before that branch too. Any other throwable
     * gets the generic text at the end.
     */
    static String message(Throwable error) {
        if (error instanceof Failure) {
            return local(((Failure) error).kind);
        }
        if (error instanceof ArgumentFailure) {
            return local(((ArgumentFailure) error).kind);
        }
        if (error instanceof SubscriptionFetch.PreparingTimeout) {
            return I18n.text(R.string.kaa_message_7c67349854);
        }
        if (error instanceof SubscriptionFetch.Failure) {
            SubscriptionFetch.Failure fetch = (SubscriptionFetch.Failure) error;
            return server(fetch.status, fetch.code);
        }
        if (error instanceof IOException) {
            return local(transportKind((IOException) error));
        }
        // InterruptedException is not an IOException, so it needs its own branch.
        if (error instanceof InterruptedException) {
            return local(Kind.INTERRUPTED);
        }
        return I18n.text(R.string.kaa_message_3f5fa01331);
    }

    static String local(Kind kind) {
        switch (kind) {
            case TIMEOUT: return I18n.text(R.string.kaa_message_89af3b684a);
            case UNREACHABLE: return I18n.text(R.string.kaa_message_cf2d48faf4);
            case CONNECTION_CLOSED: return I18n.text(R.string.kaa_message_664aeb6d6d);
            case NETWORK: return I18n.text(R.string.kaa_message_dcb78d2653);
            case TLS: return I18n.text(R.string.kaa_message_8fc21208a3);
            case INTERRUPTED: return I18n.text(R.string.kaa_message_b375b61e46);
            case INVALID_LINK: return I18n.text(R.string.kaa_message_df18591285);
            // Both kinds share one text.
            case RESPONSE_TOO_LARGE: case INVALID_RESPONSE:
                return I18n.text(R.string.kaa_message_62acb91fb0);
            case GOOGLE_UNAVAILABLE: return I18n.text(R.string.kaa_message_4b2f0b6ebb);
            case TRIAL_UNAVAILABLE: return I18n.text(R.string.kaa_message_498ef5f916);
            case TRIAL_DEVICES_BOUND: return I18n.text(R.string.kaa_message_04e2f3452c);
            case LOCATION_UNAVAILABLE: return I18n.text(R.string.kaa_message_54b9436589);
            case NO_CONFIGURATIONS: return I18n.text(R.string.kaa_message_8028e72622);
            case INVALID_CONFIGURATION: return I18n.text(R.string.kaa_message_67a5d65e7b);
            case UNSAFE_CONFIGURATION: return I18n.text(R.string.kaa_message_e9eb92b50e);
            // Reached only by a constant that has no case above.
            default:
                throw new AssertionError(kind);
        }
    }

    /**
     * Matching is exact, so any difference in wording or punctuation gives "". Several texts map
     * to one code, and each code returned is one that server handles.
     */
    static String legacyCode(String message) {
        switch (message) {
            case "Подтверждение Google недействительно. Повторите вход.":
                return "GOOGLE_PROOF_REJECTED";
            case "Время подтверждения истекло. Повторите вход через Google.":
            case "Время входа истекло. Нажмите «Войти через Google» ещё раз.":
            case "Подтверждение уже использовано. Повторите вход.":
                return "GOOGLE_PROOF_EXPIRED";
            case "Вход через Google пока недоступен. Используйте вход по почте.":
                return "GOOGLE_UNAVAILABLE";
            case "Вход по почте ещё готовится.":
                return "EMAIL_LOGIN_UNAVAILABLE";
            case "Код неверен, истёк или аккаунт недоступен.":
                return "EMAIL_CODE_REJECTED";
            case "Не удалось отправить письмо. Попробуйте позже.":
                return "EMAIL_DELIVERY_UNAVAILABLE";
            case "Регистрация новых аккаунтов временно отключена.":
                return "SIGNUP_DISABLED";
            default:
                return "";
        }
    }

    /**
     * A null code is treated as "". The status is checked only when the code is unknown. Example:
     * an unknown code with 503 gives the server-error text, and with 404 it gives the last
     * fallback. 429 is tested before the 500 range.
     */
    static String server(int status, String code) {
        String value = code == null ? "" : code;
        switch (value) {
            case "SUBSCRIPTION_NODES_PREPARING": return I18n.text(R.string.kaa_message_ef2a1fecb9);
            case "DEVICE_LIMIT_REACHED": case "DEVICE_LIMIT_OVERAGE":
                return I18n.text(R.string.kaa_message_3069d23ec4);
            case "DEVICE_SLOT_ALREADY_BOUND": return I18n.text(R.string.kaa_message_2c8f8153aa);
            case "INVITATION_EXPIRED": return I18n.text(R.string.kaa_message_9d07daad10);
            case "INVITATION_UNAVAILABLE": return I18n.text(R.string.kaa_message_4eb01861a6);
            case "DAILY_TRAFFIC_LIMIT": case "DAILY_LIMIT": return I18n.text(R.string.kaa_message_5c88b3995b);
            case "TRAFFIC_LIMIT": case "TRAFFIC_EXHAUSTED": case "QUOTA_EXHAUSTED":
                return I18n.text(R.string.kaa_message_145e4b59a4);
            case "NATIVE_CSRF_INVALID": return I18n.text(R.string.kaa_message_dbf0d94d7a);
            case "HWID_REQUIRED": return I18n.text(R.string.kaa_message_cefb72957b);
            case "ACCOUNT_CHANGED": return I18n.text(R.string.kaa_message_92cc3bfd2a);
            case "SESSION_RENEWAL_REQUIRED": return I18n.text(R.string.kaa_message_7a39bf2576);
            case "GOOGLE_PROOF_REJECTED": case "GOOGLE_PROOF_EXPIRED":
                return I18n.text(R.string.kaa_message_8551e15d79);
            case "GOOGLE_UNAVAILABLE": return local(Kind.GOOGLE_UNAVAILABLE);
            case "SESSION_EXPIRED": return I18n.text(R.string.kaa_message_acc6af2a89);
            case "EMAIL_LOGIN_UNAVAILABLE": return I18n.text(R.string.kaa_message_be039e11af);
            case "EMAIL_CODE_REJECTED": return I18n.text(R.string.kaa_message_68d39bfd15);
            case "EMAIL_DELIVERY_UNAVAILABLE": return I18n.text(R.string.kaa_message_0f1e103ec0);
            case "SIGNUP_DISABLED": return I18n.text(R.string.kaa_message_c745a3210e);
            default:
                if (status == 429) {
                    return I18n.text(R.string.kaa_message_71f54425cd);
                }
                if (status >= 500) {
                    return I18n.text(R.string.kaa_message_ff185c21de);
                }
                if (status == 401) {
                    return I18n.text(R.string.kaa_message_10c4e4d845);
                }
                return I18n.text(R.string.kaa_message_11f5489588);
        }
    }
}
