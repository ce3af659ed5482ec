// The host's start: plays the platform's part for each area, in order, printing what each did.
package example;

public class Main {
    public static void main(String[] args) throws Exception {
        PeriodRun.run();
        CoordinationRun.run();
        ValidatorRun.run();
        FormulaRun.run();
        UpgradeRun.run();
    }
}
