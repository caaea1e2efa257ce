package kd.tmc.tmbrm.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.report.ReportForm;

/**
 * Opens a form through the runtime on the test data and takes a user's steps.
 */
final class ReportSteps {

    private ReportSteps() {
    }

    static ReportForm open(String formId, String... inputs) {
        return open(formId, 2025, inputs);
    }

    /**
     * The test data with its 2025 dates moved into the given year.
     */
    static ReportForm open(String formId, int year, String... inputs) {
        try (InputStream in = ReportSteps.class.getResourceAsStream("/data.json")) {
            Path file = Files.createTempFile("data" + year, ".json");
            file.toFile().deleteOnExit();
            Files.writeString(file, new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("\"2025-", "\"" + year + "-"));
            System.setProperty("kd.data", file.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ReportForm form = ReportForm.open(formId);
        input(form, inputs);
        return form;
    }

    /**
     * Each step is field=value, as a user types it.
     */
    static void input(ReportForm form, String... inputs) {
        for (String step : inputs) {
            int eq = step.indexOf('=');
            form.input(step.substring(0, eq), step.substring(eq + 1));
        }
    }

    /**
     * The first shown row whose fields have these texts, each given as field=text.
     */
    static DynamicObject row(ReportForm form, String... matches) {
        return form.getRows().stream().filter(r -> Arrays.stream(matches)
                .allMatch(m -> m.substring(m.indexOf('=') + 1).equals(r.getString(m.substring(0, m.indexOf('='))))))
                .findFirst().orElseThrow(() -> new AssertionError("No row " + Arrays.toString(matches)));
    }

    /**
     * Compares an amount to two decimals.
     */
    static void assertAmount(String expected, Object actual) {
        assertEquals(new BigDecimal(expected).setScale(2, RoundingMode.HALF_UP),
                actual == null ? null : new BigDecimal(actual.toString()).setScale(2, RoundingMode.HALF_UP));
    }
}
