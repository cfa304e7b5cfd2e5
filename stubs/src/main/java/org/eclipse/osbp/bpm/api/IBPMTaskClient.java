// Stand-in for the platform's BPM task client service API (org.eclipse.osbp.bpm.api.IBPMTaskClient).
package org.eclipse.osbp.bpm.api;

import java.util.List;

import org.eclipse.osbp.dsl.common.datatypes.IDto;
import org.eclipse.osbp.ui.api.user.IUser;

public interface IBPMTaskClient {

	boolean operations(long taskId, IUser user, IUser alternateUser, BPMOperation operation);

	BPMTaskSummary getUserTask(Long taskId, IUser user);

	List<BPMTaskSummary> getUserTaskList(IUser user, boolean owned);

	void subscribeTaskEventNotification(IBPMTaskEventNotification notification);

	void subscribeTaskEventNotification(BPMTaskEventType type, IBPMTaskEventNotification notification);

	void unsubscribeTaskEventNotification(IBPMTaskEventNotification notification);

	void unsubscribeTaskEventNotification(BPMTaskEventType type, IBPMTaskEventNotification notification);

	void subscribeProcessCompletedEventNotification(IBPMTaskEventNotification notification);

	void unsubscribeProcessCompletedEventNotification(IBPMTaskEventNotification notification);

	String getProcessId(BPMTaskSummary taskSummary);

	String getWorkloadDtoFqn(Object taskInformationObject);

	void setWorkloadDtoFqn(Object taskInformationObject, String workloadDtoFqn);

	IDto getWorkloadDto(Object taskInformationObject);

	void setWorkloadDto(Object taskInformationObject, IDto workloadDto);

	void registerPerspectiveListener(BPMTaskClientPerspectiveListener listener);

	void unregisterPerspectiveListener(BPMTaskClientPerspectiveListener listener);
}
