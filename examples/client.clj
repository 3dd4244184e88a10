;; Sends one event for each service and metric pair on the command line, reads them back from the
;; event server and prints them.
(ns riemann.client
  (:import (com.aphyr.riemann.client AbstractRiemannClient)))

(let [pairs (partition 2 *command-line-args*)
      client (proxy [AbstractRiemannClient] []
               (toString [] "example client"))]
  (.connect client)
  (doseq [[service metric] pairs]
    (-> (.event client) (.service service) (.metric (Double/parseDouble metric)) (.send)))
  (doseq [[service] pairs
          e (.query client (str "service = \"" service "\""))]
    (println (.service e) (.metric e)))
  (.disconnect client))
