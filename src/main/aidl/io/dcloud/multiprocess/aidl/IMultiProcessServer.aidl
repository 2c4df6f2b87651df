package io.dcloud.multiprocess.aidl;

import android.os.Bundle;

import io.dcloud.multiprocess.aidl.IMultiProcessClient;

interface IMultiProcessServer {
    Bundle onClientSendData2Server(in Bundle bundle, IMultiProcessClient client);
}
