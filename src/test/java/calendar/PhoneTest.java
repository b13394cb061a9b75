package calendar;

import org.junit.After;
import org.junit.Before;

/** A test on a new phone against its own stand-in service. */
abstract class PhoneTest {
    Service service;
    Phone phone;

    @Before
    public void newPhoneAndService() throws Exception {
        Phone.wipe();
        service = new Service();
    }

    @After
    public void stopPhoneAndService() throws Exception {
        if (phone != null) {
            phone.stop();
        }
        service.stop();
    }
}
