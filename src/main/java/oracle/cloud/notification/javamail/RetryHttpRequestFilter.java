package oracle.cloud.notification.javamail;

import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.filter.ClientFilter;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.StringTokenizer;

/**
 * Class that retries the HTTP requests in case a known http response code is
 * returned.<br/>
 * The following http response codes are retried: 408 (RequestTimeout), 500
 * (InternalServerError), 502 (BadGateway), 503 (ServiceUnavailable).
 */
public class RetryHttpRequestFilter extends ClientFilter
{
    private boolean retryFeatureEnabled = false;
    private String retryDelayListStrInMillis = "";
    private int retryTotalWaitingTimeInMillis = 0;
    private boolean debug = false;
    
    public RetryHttpRequestFilter(boolean retryFeatureEnabled,
        String retryDelayListStrInMillis, int retryTotalWaitingTimeInMillis, boolean debug)
    {
        this.retryFeatureEnabled = retryFeatureEnabled;
        this.retryDelayListStrInMillis = retryDelayListStrInMillis;
        this.retryTotalWaitingTimeInMillis = retryTotalWaitingTimeInMillis;
        this.debug = debug;
    }
    
    /**
     * Handles the HTTP request. If the HTTP response code returned is one of 408
     * (RequestTimeout), 500 (InternalServerError), 502 (BadGateway), 503
     * (ServiceUnavailable), the request is retried.<br/>
     * Requests are retried several times following the delays specified through
     * the retryDelayListStrInMillis variable in the constructor. If the HTTP
     * response code of the last retry is one of the above codes, it is returned
     * to the caller.
     */
    @Override
    public ClientResponse handle(ClientRequest clientRequest)
    {
        //Parse the configured list of retry delays
        Integer[] retryDelayListInMillis = null;
        try
        {
            // The delay list is re-parsed on every request. "1000, 5000,9000" gives [1000, 5000,
            // 9000] with a total of 15000. An empty string gives no delays, so no retries.
            StringTokenizer st = new StringTokenizer(
                retryDelayListStrInMillis, ",");
            Collection<Integer> collection = new ArrayList<Integer>();
            int totalListWaitingTime = 0;
            while(st.hasMoreTokens())
            {
                int delay = Integer.valueOf(st.nextToken().trim());
                totalListWaitingTime = totalListWaitingTime + delay;
                collection.add(delay);
            }
            retryDelayListInMillis = collection
                .toArray(new Integer[collection.size()]);
            
            // A zero total window is derived once and written back to the field: the list above
            // gives 16000, which later calls reuse.
            if(retryTotalWaitingTimeInMillis == 0)
            {
                //Add 1 extra second to account for any delays
                retryTotalWaitingTimeInMillis = totalListWaitingTime + 1000;
            }
        }
        catch(Exception ex)
        {
            // Any parse failure, such as a non-numeric token, falls back to fixed delays, and to
            // their 16000 ms window unless a total was given.
            if(debug)
            {
                System.out.println("DEBUG: Error getting the related properties for the retry http requests functionality: "
                    + ex);
                ex.printStackTrace(System.out);
            }
            retryDelayListInMillis = new Integer[]
                {1000, 5000, 9000};
            if(retryTotalWaitingTimeInMillis == 0)
            {
                retryTotalWaitingTimeInMillis = 16000;
            }
        }
        
        ClientResponse response = null;
        int responseCode = 0;
        
        //Before making the request, capture the time to be compared below in 
        //'System.currentTimeMillis() - startTime" calculation.
        //This value is needed to make sure that the request retries do not
        //exceeded the 'retryTotalWaitingTimeInMillis' variable configured             
        long startTime = System.currentTimeMillis();
        int retryCounter = 0;
        boolean retryRequest = false;
        ClientHandlerException clientHandlerException = null;
        do
        {
            retryRequest = false;
            // Reset per attempt, so only the last attempt's exception is rethrown.
            clientHandlerException = null;
            
            try
            {
                //Do the request
                response = getNext().handle(clientRequest);
                responseCode = response.getStatus();
            }
            catch(ClientHandlerException ex)
            {
                //Check if this was a connection exception. If it is, then
                //we need to set the response code to 502 (BadGateway)
                clientHandlerException = ex;
                // A ConnectException cause is mapped to 502 so it is retried. For any other
                // ClientHandlerException, responseCode keeps the previous attempt's value, which
                // is 0 before any response.
                Throwable innerEx = ex.getCause();
                if(innerEx != null &&
                    innerEx instanceof ConnectException)
                {
                    if(debug)
                    {
                        System.out.println(
                            "DEBUG: java.net.ConnectException encountered: " +
                            ex.getMessage() + " mapping to 502");                
                    }
                    responseCode = 502;
                }
            }
            
            // Only these four codes are retried. Any other code, or a disabled feature, ends the
            // loop after one attempt.
            if(retryFeatureEnabled &&
               (responseCode == 408 || //RequestTimeout
                responseCode == 500 || //InternalServerError
                responseCode == 502 || //BadGateway
                responseCode == 503) /*ServiceUnavailable*/)           
            {
                if(debug)
                {
                    System.out.println("DEBUG: Following http request returned [" +
                        responseCode + "] for request [" +
                        clientRequest.getMethod() + " " + clientRequest.getURI() + "]");                
                }
                
                //If the list of delays contains # of items greater than we already
                //retried, then retry again (if we have not exceeded the
                //total retry waiting time configured).                   
                if(retryCounter < retryDelayListInMillis.length &&
                   (System.currentTimeMillis() - startTime) <= 
                   retryTotalWaitingTimeInMillis)
                {          
                    //Before making the retry request, wait for the configured delay
                    if(debug)
                    {
                        System.out.println("DEBUG: Sleeping " + 
                            (retryDelayListInMillis[retryCounter] / 1000) + 
                            " second(s) before retrying [retry #" + (retryCounter + 1) + "]");                
                    }
                    try
                    {
                        // An interrupt ends the wait and the retries; the interrupt flag is set
                        // again for the caller.
                        Thread.sleep(retryDelayListInMillis[retryCounter]);
                    }
                    catch(InterruptedException ex)
                    {
                        if(debug)
                        {
                            System.out.println("DEBUG: Unexpected exception encountered retrying request: " +
                                clientRequest.getMethod() + " " + clientRequest.getURI());
                            ex.printStackTrace(System.out);
                        }
                        Thread.currentThread().interrupt();
                        break;
                    }
                    
                    //The response being retried is not returned, so release it
                    if(response != null)
                    {
                        response.close();
                    }
                    retryRequest = true;
                    retryCounter++;
                }
                else
                {
                    //If we are here, then we have run out of retries or exceeded
                    //the total waiting time; stop retrying and return this
                    //response to the caller.
                    if(debug)
                    {
                        System.out.println(
                            "DEBUG: Request will not be retried [num_of_retries=" +
                            retryCounter + ", totalTime=" +
                            ((System.currentTimeMillis() - startTime) / 1000) + "s]");                
                    }
                }    
            }
            
        }while(retryRequest == true);

        if(retryCounter > 0 && debug)
        {
            System.out.println("DEBUG: Latest retry returned http code [" +
                responseCode + "] for request [" +
                clientRequest.getMethod() + " " + clientRequest.getURI() + "]");          
        }
        
        //If the last attempt ended with a ClientHandlerException,
        //throw it to the caller now.
        if(clientHandlerException != null)
        {
            throw clientHandlerException;
        }

        return response;
    }    
}
