/*
 * Checks that a report to a server that can't be reached comes back as a failed ServerResult
 * instead of throwing.
 */
package service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import model.RequestInfo;
import model.ServerResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ReportServiceImplTest {

    @Test
    public void reportToUnreachableServerEndsAsFailedResult() throws Exception {
        RequestInfo info = new RequestInfo();
        info.setAppId("app");

        ServerResult result = ReportServiceImpl
                .getInstance(RuntimeEnvironment.getApplication(), "key").sendRequest(info);

        assertFalse(result.isOk());
        assertEquals(ServerResult.STATUS_FAILED, result.getStatus());
        // Passing the message as the assertion text makes a failure show what the message actually
        // was.
        assertTrue(result.getMessage(), result.getMessage().startsWith("static data rpc upload error"));
    }
}
