package stub.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.YearMonth;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The API stand-in's payment desk: decides a payment from the request alone and never charges
 * anything. The card fields arrive Base64 (UTF-8) encoded; the answer is a CommerceTransactionResult.
 */
final class Payments {

    static final String APPROVED = "Approved";

    private Payments() {
    }

    /** The result for this request body; {@code record} receives what the server keeps of it. */
    static JsonObject decide(JsonObject body, Map<String, Object> record) {
        String number = decode(body, "card_number");
        String cvv = decode(body, "cvv");
        String month = decode(body, "expiration_month");
        String year = decode(body, "expiration_year");
        double amount = amount(body.get("amount"));
        String message;
        if (number == null || cvv == null || month == null || year == null) {
            message = "The card details are incomplete.";
        } else if (!luhn(number = number.replaceAll("[\\s-]", ""))) {
            message = "The card number is invalid.";
        } else if (!month.trim().matches("0?[1-9]|1[0-2]") || !year.trim().matches("\\d{2}|\\d{4}")) {
            message = "The expiration date is invalid.";
        } else if (expired(Integer.parseInt(month.trim()), Integer.parseInt(year.trim()))) {
            message = "The card has expired.";
        } else if (!cvv.trim().matches("\\d{3,4}")) {
            message = "The security code is invalid.";
        } else if (!(amount > 0) || Double.isInfinite(amount)) {
            message = "The amount is missing or invalid.";
        } else {
            message = APPROVED;
        }
        boolean success = message.equals(APPROVED);
        String transactionId = success ? UUID.randomUUID().toString() : null;
        JsonObject result = new JsonObject();
        result.addProperty("success", success);
        result.addProperty("message", message);
        result.addProperty("transactionId", transactionId);

        record.put("transactionId", transactionId);
        record.put("success", success);
        record.put("message", message);
        record.put("amount", amount);
        JsonElement description = body.get("description");
        record.put("description", description != null && description.isJsonPrimitive() ? description.getAsString() : null);
        record.put("cardLast4", number != null && number.length() >= 4 ? number.substring(number.length() - 4) : null);
        return result;
    }

    /** The decoded field, or null when it is missing or not Base64. */
    private static String decode(JsonObject body, String field) {
        JsonElement value = body.get(field);
        if (value == null || !value.isJsonPrimitive()) {
            return null;
        }
        try {
            return new String(Base64.getDecoder().decode(value.getAsString().trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** A number or numeric string; -1 when missing or not a number. */
    private static double amount(JsonElement value) {
        if (value == null || !value.isJsonPrimitive()) {
            return -1;
        }
        try {
            return Double.parseDouble(value.getAsString().trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static boolean luhn(String number) {
        if (!number.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /** A card is good through the last day of its expiry month; a 2-digit year is 20yy. */
    private static boolean expired(int month, int year) {
        return YearMonth.of(year < 100 ? 2000 + year : year, month).isBefore(YearMonth.now());
    }
}
