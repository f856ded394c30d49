package events;

/**
 * Further attributes of an analytics event; the SDK sets none.
 */
public class ExtraAttributes {
}
