package com.miretra.foundation.xb;

import com.miretra.util.job.Job;

/**
 * Something a model can be loaded from.
 */
public interface ModelSource {

  public boolean isAvailable();

  public boolean isRemote();

  public XbModel load(Job progress) throws Exception;

}
