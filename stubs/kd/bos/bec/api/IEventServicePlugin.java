// Stand-in for the host platform: a business-event service plug-in, called for the events its subscription names.
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {
    Object handleEvent(KDBizEvent evt);
}
