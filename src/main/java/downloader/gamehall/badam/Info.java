/*
 * Holds one task's download configuration together with the state Role tracks for it: the expected
 * MD5, the current Status and a progress percentage from 0 to 100.
 */
package downloader.gamehall.badam;

import com.lorrelix.badam.download.download.TaskConfig;

public class Info {

    private Status status = Status.unknown;
    private int progress = 0 ;
    private String md5 = "" ;
    private TaskConfig config ;

    public Info(String id,String title,String path,String url,String md5,long len,String pkg ,int retryTimes) {
        // The builder takes id, package, title, path and url in that order, which differs from the
        // constructor's parameter order.
        config = new TaskConfig.Builder(id,pkg,title,path,url)
                .setContentLength(len).setRetryTimes(retryTimes).build();
        this.md5 = md5 ;
    }

    public String getId(){
        return config.getTaskId();
    }

    public TaskConfig getConfig(){
        return config ;
    }

    public String getMd5(){
        return this.md5 ;
    }

    public void setStatus(Status st){
        status = st;
    }

    public Status getStatus(){
        return status ;
    }

    public void setProgress(int pro){
        progress = pro ;
    }

    public int getProgress(){
        return progress ;
    }

    @Override
    public String toString() {
        return "ROLE_INFO--> status:"+status+", progress:"+progress+", taskId:"+config.getTaskId();
    }
}
