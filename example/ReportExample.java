import kd.bos.report.ReportForm;

/**
 * Opens a report form and takes a user's steps in order:
 * field=value sets a filter field (text and combos as written, dates yyyy-MM-dd, base data by
 * number, several numbers split by commas, empty clears); f7=field opens that field's F7 list;
 * click=key clicks a control; pick=billno,... closes the shown list with those rows; query runs
 * the query; node=id clicks a tree node. The form prints what a user sees.
 * Run with -Dkd.data=data file: ReportExample formId [step ...]
 */
public class ReportExample {

    public static void main(String[] args) {
        ReportForm form = ReportForm.open(args[0]);
        for (int i = 1; i < args.length; i++) {
            String step = args[i];
            System.out.println("> " + step);
            String key = step.contains("=") ? step.substring(0, step.indexOf('=')) : step;
            String value = step.substring(key.length() + (step.contains("=") ? 1 : 0));
            switch (key) {
                case "query" -> form.query();
                case "f7" -> form.f7(value);
                case "click" -> form.click(value);
                case "pick" -> form.pick(value.isEmpty() ? new String[0] : value.split(","));
                case "node" -> form.clickNode(value);
                default -> form.input(key, value);
            }
        }
    }
}
