package io.dcloud.multiprocess.aidl;

import android.os.Bundle;

interface IMultiProcessClient {
    int onServerSendData2Client(in Bundle bundle);
}
