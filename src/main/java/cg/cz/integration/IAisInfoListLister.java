package cg.cz.integration;

import java.io.IOException;
import java.util.stream.Stream;

/** Lists the AIS databases known to the server core.
 */
public interface IAisInfoListLister {

	Stream<AisInfoWrapper> GetAisInfoList() throws IOException;
}
