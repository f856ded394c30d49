package s7;

/**
 * Further details of the app; the SDK sets none.
 */
public class AppInfo {
}
