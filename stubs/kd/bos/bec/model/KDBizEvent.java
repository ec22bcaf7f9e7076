// Stand-in for the host platform: a business event as handed to the event service plug-ins.
package kd.bos.bec.model;

public class KDBizEvent {
    private final Long eventId;
    private final String eventNumber;

    public KDBizEvent(Long eventId, String eventNumber) {
        this.eventId = eventId;
        this.eventNumber = eventNumber;
    }

    public Long getEventId() {
        return eventId;
    }

    public String getEventNumber() {
        return eventNumber;
    }
}
