// Stand-in of the platform extension point: customer plans of the attendance file made on entry.
package kd.sdk.wtc.wtis.business.coordination;

import java.util.List;

public interface NewAttFileCoordinationExpService {
    List<AttFileSchemeDto> genAttFileSchemeForEntry(EntryCoordinationParam param);
}
