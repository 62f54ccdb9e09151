package com.quaderio.riderteam;

// LiveService and MyDeamonService bind each other through this interface.
interface ProcessService {
    String getServiceName();
}
